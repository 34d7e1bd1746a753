/*
 * Draws a round avatar frame as two stroked circles centred in the bounds: a thick outer ring in a
 * flat resource colour, or in a diagonal gradient after colorMode(true), and a thin ring along its
 * inner edge. The gradient is built in a 1x1 unit square and stretched to the current bounds on
 * every draw, so it spans the drawable at any size.
 */
package com.velrorix.odigo.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.toolkit.Consts;

public class StoryAvaKrugDrawable extends Drawable {
	Shader shader;
	Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint pstroke;

	public StoryAvaKrugDrawable() {
		pstroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		pstroke.setColor(App.getResColor(R.color.cardcolor));
		pstroke.setStrokeWidth(Consts.dp3 / 3);
		pstroke.setStyle(Paint.Style.STROKE);

		fillPaint.setColor(App.getResColor(R.color.hline));
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(Consts.dp3);
	}

	public final void colorMode(boolean on) {
		if (on) {

			// The gradient runs from (0,0) to (1,1); draw rescales it to the bounds, so it goes
			// corner to corner.
			shader = new LinearGradient(0, 0, 1, 1, new int[]{ 0xff00afcf, 0xff00c4ff, 0xffa5ffd2 }, new float[]{ 0, 0.5f, 1 }, Shader.TileMode.REPEAT);
			fillPaint.setShader(shader);

		}
		else {
			fillPaint.setShader(null);
			shader = null;
		}
		// Without this the host keeps showing the old paint until something else triggers a
		// redraw.
		invalidateSelf();
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		Rect b = getBounds();
		// Integer division halves the width first (101 px gives 50), then the radius is pulled in
		// by dp3/2.5. With dp3 = 9, a 100 px bounds gives 50 - 3.6 = 46.4.
		float xradius = b.width() / 2 - Consts.dp3 / 2.5f;
		if (shader != null) {
			Matrix matrix = new Matrix();
			matrix.setScale(b.width(), b.height());
			shader.setLocalMatrix(matrix);
		}
		canvas.drawCircle(b.centerX(), b.centerY(), xradius, fillPaint);
		// The thick ring spans radius ± dp3/2, so this thin ring's centre line sits on its inner
		// edge.
		canvas.drawCircle(b.centerX(), b.centerY(), xradius - Consts.dp3 / 2, pstroke);
	}

	@Override
	public void setAlpha(int i) {

	}

	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
