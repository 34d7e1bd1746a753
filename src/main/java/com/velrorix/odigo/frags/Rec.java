/*
 * Records from the microphone and draws a live spectrum as mirrored vertical bars on a
 * SurfaceView. Once RECORD_AUDIO is granted, startRecord sets up AudioRecord to notify this class
 * every 1470 frames; each notification reads a block, folds sample pairs into dataD, runs an
 * in-place FFT, turns the result into bar heights in data2stolbs and paints them in visualize. The
 * buffers and the bar array are shared state between these steps, and onDestroy stops and releases
 * the recorder.
 */
package com.velrorix.odigo.frags;

import android.Manifest;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.corp.productivity.specialprojects.android.fft.RealDoubleFFT;
import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragRecBinding;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.ui.Frag;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Rec extends F<Frag.NoState> implements AudioRecord.OnRecordPositionUpdateListener {
    private RealDoubleFFT transformer;

    FragRecBinding ui;

    AudioRecord audioRecord=null;

    short[] data16;
    ByteBuffer data8;
    double[] dataD;

    /**
     * stolbs holds 40 bar heights, each between 0 and 1; index 20 is just right of centre and 19
     * just left.
     */
    static final int numstolbs =20;
    float stolbs[] = new float[numstolbs*2];

    //Создаем рекордер
    private AudioRecord startRecord() {
        int frequency = 44100;
        int channelIn = AudioFormat.CHANNEL_IN_MONO;
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        AudioRecord audioCapture;
        // The capture buffer is four times the platform minimum, to give headroom between
        // notifications.
        int record=AudioRecord.getMinBufferSize(frequency, channelIn, audioEncoding)*4;
        data16 = new short[1470];
        // Each adjacent pair of samples is summed into one value, so dataD and the FFT size are
        // 735.
        dataD = new double[data16.length / 2];

        transformer = new RealDoubleFFT(dataD.length);

        //cобираем audio
        audioCapture = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelIn, audioEncoding, record);
        // 1470 frames at 44100 Hz is one thirtieth of a second, so notifications arrive about 30
        // times a second.
        audioCapture.setPositionNotificationPeriod(data16.length);
        audioCapture.setRecordPositionUpdateListener(this);
        audioCapture.startRecording();
        return audioCapture;
    }

    //получить блок и перевести fft
    @Override
    public void onPeriodicNotification(AudioRecord audioCapture) {
        // From Android M the short-array read with a read mode is used; older versions read bytes
        // into a direct buffer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioCapture.read(data16, 0, data16.length, 0);
            for (int i = 0; i < dataD.length; i++) {
                // sum of a sample pair, scaled by 1/65535
                dataD[i] = (data16[i * 2] + data16[i * 2 + 1]) * 1.5259022e-05F;
            }
        } else {
            // The byte buffer is allocated once and reused; bytes 4i and 4i+2 hold the two shorts
            // of pair i, which are copied back into data16 as well.
            if (data8 == null) data8 = ByteBuffer.allocateDirect(2 * data16.length).order(ByteOrder.nativeOrder());
            ((Buffer) data8).clear();
            audioCapture.read(data8, 2 * data16.length);
            for (int i = 0; i < dataD.length; i++) {
                short r = data8.getShort(i * 4);
                short l = data8.getShort(i * 4 + 2);
                data16[i * 2] = r;
                data16[i * 2 + 1] = l;
                dataD[i] = (r + l) * 1.5259022e-05F;
            }
        }

        // ft overwrites dataD with the transform, which data2stolbs then reads.
        transformer.ft(dataD);

        visualize();
    }

    /**
     * Splits dataD into bands that start at 4% of its length (29 of 735 values) and widen by 2%
     * each step, and splits each band into two halves. The lower half's mean magnitude fills bars
     * rightward from index 20 and the upper half's fills leftward from 19. Each bar jumps up to a
     * higher value but otherwise decays to 89% per call, giving a peak-hold effect, and the loop
     * stops when the bars or the data run out.
     */
    private void data2stolbs() {
        int len=dataD.length;
        int ceil = stolbs.length/2 - 1;
        int flor = stolbs.length/2;
        float k=0.04f;
        int delta = Math.round(len * k), last = 0;
        for (;;) {
            int k1=last + delta;
            if (k1 > len) k1 = len; //огранич сверху

            int mid = (last + k1) / 2;

            float am0 = 0;
            for (int i = last; i < mid; i++)
                am0 += Math.abs(dataD[i]);
            am0 /= (mid - last);
            // The mean is clamped to 1 so a bar never exceeds the surface height.
            if (am0 > 1) am0 = 1;

            if (am0 > stolbs[flor]) stolbs[flor] = am0;
            else stolbs[flor] = stolbs[flor] * 0.89f;
            flor++;

            float am1 = 0;
            for (int i = mid; i < k1; i++)
                am1 += Math.abs(dataD[i]);
            am1 /= (k1 - mid);
            if (am1 > 1) am1 = 1;

            if (am1 > stolbs[ceil]) stolbs[ceil] = am1;
            else stolbs[ceil] = stolbs[ceil] * 0.89f;

            ceil--;
            if (ceil<0 || flor>=stolbs.length) return;
            if (k1 == len) break;
            k *= 1.020f;
            delta = Math.round(k * len);
            last = k1;
        }
    }

    // рисуем
    private void visualize() {
        data2stolbs();
        SurfaceHolder holder = ui.surf.getHolder();
        int width = ui.surf.getWidth();
        int height = ui.surf.getHeight();

        Canvas canvas = holder.lockCanvas();
        // lockCanvas returns null while the surface is not ready, and that frame is skipped.
        if (canvas == null) return;

        // The alpha byte is forced to opaque so earlier frames do not show through.
        canvas.drawColor(0xff000000 | App.getResColor(R.color.common_bg));

        //рисуем
        Paint paint = new Paint();
        paint.setColor(App.getResColor(R.color.colorAccent));
        paint.setStrokeWidth(Consts.dp3);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // The 40 bars are spread evenly across the width less a dp3 margin on each side, and each
        // is drawn centred vertically with a height proportional to its value.
        float stolbPitch=((float) width-Consts.dp3*2) / stolbs.length;
        for (int i=0; i<stolbs.length; i++) {
            float fx=i*stolbPitch + Consts.dp3;
            canvas.drawLine(fx, height/2 -stolbs[i]*height/2, fx, height/2 + stolbs[i]*height/2, paint);
        }
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    protected View buildView(LayoutInflater inflater, ViewGroup container) {
        ui =FragRecBinding.inflate(inflater, container, false);

        // The surface is shown only after the page's slide-in animation time has passed.
        CallProxy.post(App.ca().frag_trans_anm_left_ms, ()->{
            ui.surf.setVisibility(View.VISIBLE);
            ui.surf.setBackground(null);
        });
        // Recording starts only when the permission is granted; the denial callback is empty, so
        // the page then stays blank.
        App.ca().surePermission(Manifest.permission.RECORD_AUDIO
                , () -> {
                    audioRecord=startRecord();
                } , (a) -> {
                });

        return ui.getRoot();
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onDestroy() {
        // останавливаем рекоррдер
        if(audioRecord!=null) {
            audioRecord.stop();
            audioRecord.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean doBack() {
        // The surface is painted with the page colour before the normal back handling runs.
        ui.surf.setBackgroundColor(App.getResColor(R.color.common_bg));
        return super.doBack();
    }
}
