/*
 * Shows the account's encoded data as a QR code and lets the user save it as a PNG in the public
 * Pictures folder or share it. buildView starts generateQR, whose callback stores the bitmap in
 * state and reveals the QR and buttons. doExport then renders a page with buildExportBitmap,
 * writes it, and either shows a saved-path link or opens a share chooser. Unregistered accounts,
 * and the case where G.get().isBit(8) is true, get only the toolbar.
 */
package com.velrorix.odigo.frags;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragExportBinding;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ui.Helpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class Export extends F<Export.State>
{
	static class State
	{
		/**
		 * Set by the generateQR callback and drawn by buildExportBitmap.
		 */
		Bitmap qrbmp;
		/**
		 * Message shown after a save; null hides the saved-path line.
		 */
		String sss;
	}

	@Override protected State prepareState(State state, Object arg){return state==null ? new State() : state;}

	FragExportBinding ui;
	@Override protected View buildView(LayoutInflater inflater, ViewGroup container)
	{
		ui=FragExportBinding.inflate(inflater, container, false);
		Export self=this;
		ui.toolbar.initBack(()->self.onBackPressed());
		ui.toolbar.setTitle(App.gets(R.string.export_title), true);
		ui.toolbar.initRiteIcon(App.getResDrawable(R.drawable.ic_q), (v,b)->I.showHelp("export_help"));
		if(!App.acc.isRegistered() || G.get().isBit(8)) return ui.getRoot();
		ui.toolbar.setTitle(App.gets(R.string.export_title));
		ui.save.setOnClickListener((v)->doExport(false));
		// Both choices in the warning dialog go on to a share export.
		ui.share.setOnClickListener((v)->I.askAlert(Utils.makeAlertText(R.string.alert_attention_title,
				R.string.export_alert_qr_warning_text),App.gets(R.string.export_alert_qr_warning_button),()->doExport(true),()->doExport(true),false));
		generateQR();
		return ui.getRoot();
	}

	private void onGenerated()
	{
		ui.expt.setVisibility(View.VISIBLE);
		ui.qr.setVisibility(View.VISIBLE);
		ui.expbtn.setVisibility(View.VISIBLE);
		ui.sharebtn.setVisibility(View.VISIBLE);
		ui.qr.setImageBitmap(state.qrbmp);
		updateSSS();
	}

	private void generateQR()
	{
		int size=Math.min( Consts.screenWidth(), Consts.screenHeight())-Consts.dp48*2;
		String s=App.acc.encode();
		// The callback holds only a weak reference and checks state, so a fragment closed before
		// the QR is ready is skipped.
		WeakReference<Export> slf=new WeakReference<>(this);
		Bench.generateQR(size,s, qrbmp->{
			Export slf_=slf.get();
			if(slf_==null || slf_.state==null) return;
			slf_.state.qrbmp=qrbmp;
			slf_.onGenerated();
		});
	}

	private Bitmap buildExportBitmap()
	{
		int w = Consts.screenWidth();
		// The page uses a sqrt(2) height-to-width ratio. If that is too tall for the screen, the
		// height is capped and the width derived from it. Example: a 1080x1400 screen gives h=1527
		// first, then h=1400 and w=990.
		int h=Math.round(1.4142f*w);
		if(h>Consts.screenHeight()){h=Consts.screenHeight(); w=Math.round(h*0.70711356f);}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas cnv = new Canvas(bmp);
		Paint pnt = new Paint();
		pnt.setColor(0xffffffff);
		pnt.setStyle(Paint.Style.FILL);
		cnv.drawPaint(pnt);
		int logow=w/2;
		// The logo is half the page wide with a 512:298 aspect; for w=1080 it is 540x314 at
		// (270,108).
		int logoh=logow*298/512;
		int lx=(w-logow)/2;
		int ly=logow/5;//just kinda
		Drawable d = App.getResDrawable(R.drawable.logobw);
		d.setBounds(lx, ly, lx+logow, ly+logoh);
		d.draw(cnv);
		// Inverse of pixels per sp, used to scale the spacing offsets below.
		float ts = 1.0f/Consts.SpToPix(1);//1 pix in sp
		TextPaint tp = new TextPaint();
		float login_offset;
		tp.setTextSize(50);//in pixels!! magic
		StaticLayout layout = new StaticLayout(App.gets(R.string.export_qr_title)+" ("+App.settings.login+")", tp, w, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		cnv.save();
		login_offset=ly+logoh+(w/16)*ts;//magic
		cnv.translate(0, login_offset);
		layout.draw(cnv);
		// login_offset now marks the bottom of the title text, which is the upper bound for the
		// QR.
		login_offset+=layout.getHeight();
		cnv.restore();
		float qr_offset;
		layout=new StaticLayout(App.gets(R.string.export_qr_url), tp, w, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		cnv.save();
		qr_offset=h-(w/4)*ts;//more magic
		cnv.translate(0, qr_offset);
		layout.draw(cnv);
		cnv.restore();
		{
			float x = (w - state.qrbmp.getWidth()) / 2;
			// The QR is centred in the gap between the title bottom and the footer text. If its
			// top would overlap the title, it is scaled about its centre until its height fits the
			// gap, then by a further 0.9. Example: a gap of 600..1300 and a 900px QR give y=500
			// and k=1-200/900≈0.78, times 0.9≈0.7.
			float y = (qr_offset + login_offset) * 0.5f - state.qrbmp.getHeight() / 2;
			if (login_offset > y)
			{
				float k = 1f - (login_offset - y) * 2 / state.qrbmp.getHeight();
				k *= 0.9f;//just a little less then will fit
				cnv.scale(k, k, x + state.qrbmp.getWidth() / 2, y + state.qrbmp.getHeight() / 2);
			}
			cnv.drawBitmap(state.qrbmp, x, y, tp);
		}
		return bmp;
	}

	public static void showImpPicture(String fn_short)
	{
		CoreApp.ca().permExtStorRead(()->{
			File o = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File ff = new File(o.getAbsolutePath(), App.MYPICSPATHS[0]);
			// Nothing happens if the folder or the file is missing.
			if(ff.exists())
			{
				File fq = new File(ff, fn_short);
				if(fq.exists())
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					Uri capturedFileUri = FileProvider.getUriForFile(App.ctx(), App.ctx().getPackageName() + ".my.package.name.provider", fq);
					intent.setDataAndType(capturedFileUri, "image/png");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Helpers.summonActivity(Intent.createChooser(intent, "View"));
				}
			}
		});
	}

	private void updateSSS()
	{
		if(state.sss==null)ui.savedt.setVisibility(View.GONE);
		else
		{
			ui.savedt.setVisibility(View.VISIBLE);
			SpannableStringBuilder txt = new SpannableStringBuilder();
			txt.append(state.sss);
			txt.setSpan(new RelativeSizeSpan(0.75f), 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			txt.setSpan(new ForegroundColorSpan(0xffa6b2bc), 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			int i = state.sss.indexOf('/');
			// The link runs from the first '/' in the message to its end, so tapping the path
			// opens the saved picture.
			txt.setSpan(new Utils.LinkSpan(()->showImpPicture(App.settings.login + ".png"), App.getResColor(R.color.yellowbutton)), i, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ui.savedt.setOnTouchListener((v,e)->Utils.onTouch(v,e));
			ui.savedt.setText(txt);
		}
	}

	private void doExport(boolean urhan)
	{
		CoreApp.ca().permExtStorWrite(()->{
			File o = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File ff = new File(o.getAbsolutePath(), App.MYPICSPATHS[0]);
			if (!ff.exists()) ff.mkdirs();
			File fq = new File(ff, App.settings.login + ".png");
			OutputStream os = null;
			try
			{
				os = Bench.createPictureFile(fq, "image/png");
				Bitmap bmp = buildExportBitmap();
				bmp.compress(Bitmap.CompressFormat.PNG, 85, os);
				os.close();
				if(!App.settings.exported)
				{
					App.settings.exported = true;
					App.saveSettings();
				}
				if(!urhan) {
					state.sss = Utils.replacer(R.string.export_saved, fq.toString());
					App.toast(state.sss);
					updateSSS();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				// Returns before the share step, so only a fully written file is ever shared.
				return;
			}
			finally
			{
				// Closes the stream when an exception skipped the close inside the try.
				if(os!=null) try{os.close();}catch(Exception ignored){}
			}
			if(urhan) {
				Uri capturedFileUri = FileProvider.getUriForFile(App.ctx(), App.ctx().getPackageName() + ".my.package.name.provider", fq);
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, capturedFileUri);
				shareIntent.setType("image/png");
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Helpers.summonActivity(Intent.createChooser(shareIntent, "Export"),(suc,data)->{
					if(suc && !App.settings.exported){App.settings.exported=true; App.saveSettings();}
				});
			}
		});
	}
}
