/*
 * Builds the VIP purchase screen: pay buttons for the 6- and 12-month products, a discount badge,
 * a bonus list read from string resources, a header that moves with scrolling, and a terms link.
 * Product data arrives asynchronously through qs. Labels built before it arrives are queued in
 * resetup and rebuilt when it comes, and updprc runs again at that point. Purchases start only
 * while App.meteor.getLevel() is below 2.
 */
package com.velrorix.odigo.frags;

import android.graphics.Matrix;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.FBALog;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragSubscribeBinding;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ImageProc;
import com.velrorix.toolkit.ui.Frag;

import java.util.ArrayList;

public class Subscribe extends F<Frag.NoState> {

	FragSubscribeBinding ui;

	// ---------------------------------------------------------------------------------------------- textify pricing

	ArrayList<TextView> resetup=new ArrayList<>();

	private void setupPayButton(String prod, View v) {

		v.setOnClickListener((vo)->{

			                                                      if(App.meteor.getLevel()<2)
			            App.buy(prod);
		});

		       setupText((TextView)v);
	}

	Data.Product prods[];

	/**
	 * Appends the price of prod to ssb, in bold from rss to the end when tsc is at least 1. Until
	 * the product list arrives, p stays null and the placeholder es, here "error", is written
	 * instead; qs rebuilds the label later.
	 */
	private void addsum(String prod, SpannableStringBuilder ssb, String es, long sum, int tsc, int bonus) {

		if(tsc>=1 && ssb.length()>0 && ssb.charAt(ssb.length()-1)!=' ')ssb.append(" ");

		int rss=ssb.length(); // начинает span

		Data.Product p=null;

		if(prod!=null && prods!=null){

			for(Data.Product lp : prods)if(lp.equals(prod)){p=lp;break;}

			// An unknown product name falls back to the placeholder, with no space and no bold
			// because tsc is 0.
			if(p==null){ addsum(null, ssb, es, sum, 0, 0); return; }
		}

		if(p!=null && tsc>1){

			int b=-1,e=0;

			for(int f=0;f<p.price.length();f++)if(Utils.isdig(p.price.charAt(f))){if(b<0)b=f;if(f>e)e=f;}

			String crts=e-2>0 && !Utils.isdig(p.price.charAt(e-2)) ?

												p.price.substring(0,b)+"[r]"+p.price.charAt(e-2)+"[k]"+p.price.substring(e+1)
												                   :p.price.substring(0,b)+"[r]"+       p.price.substring(e+1)
												;

			addsum(null, ssb, crts, p.microprice/tsc/10000, 0, bonus);

			return;
		}
		else if( p!=null){

			// With a bonus, a struck-through comparison price comes before the real price, and a
			// smaller second line follows it.
			if(bonus>0){
				int cs=ssb.length();ssb.append(p.makePriceString(Bench.numWithSpaces(bonus), true));ssb.setSpan(new StrikethroughSpan(),cs,ssb.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				ssb.append(" ");
			}

			ssb.append(p.price);


			if(bonus>0){

				ssb.append("\n");int cs=ssb.length();

				// microprice/1000000 is the price in whole units. Example: a 6-month microprice of
				// 4990000 gives bonus 9 in setupText, and a 12-month microprice of 7990000 gives
				// 7, so the bonus line is built from 2.
				ssb.append(Utils.replacer(R.string.subscribe_bonus_button_text, p.makePriceString(Bench.numWithSpaces(bonus - (int)(p.microprice/1000000)), false)));

				ssb.setSpan(new RelativeSizeSpan(0.8f),cs,ssb.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				rss=ssb.length();
			}

		}else{

			String tss= sum==0 ? "000" : Long.toString(sum);ssb.append(es.replace("[r]", tss.substring(0,tss.length()-2)).replace("[k]", tss.substring(tss.length()-2)));
		}

		if(tsc>=1)ssb.setSpan(new StyleSpan(Typeface.BOLD),rss,ssb.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

	}

	private void setupText(TextView v) {

		String prod=null;

		     if(prods==null)resetup.add(v); // отсроченный подход - продукты еще не загружены

		int id=v.getId();int title=0;int tsc;

		Data.Product p6=null;

		int bonus=0;

		switch(id){

			case R.id.subs01: tsc=                   6;      prod="vip_6_months" ; title=R.string.vip_6_months;  break;
			// Only the 12-month button gets a bonus: about twice the 6-month price in whole units,
			// truncated, or 0 while that product is unknown.
			case R.id.subs02: tsc=                   12;     bonus=(int)((p6=App.findProduct("vip_6_months")) ==null ? 0 : (p6.microprice/500000)); prod="vip_12_months"; title=R.string.vip_12_months;  break;
			default:          tsc=0;break;

		}

		SpannableStringBuilder ssb=new SpannableStringBuilder();

		ssb.append(App.gets(title));

		if(tsc>1){

			addsum(prod, ssb, "error", 0, 1, bonus);
		}

		v.setText(ssb);
	}

	private void qs() {
		App.queryProds((plist) -> {

			              // A null list is retried through G.delayCall only while this screen is
			              // on top; otherwise the queued labels keep the placeholder.
			              prods=plist;    if(prods==null){

				                           if(CoreApp.ca().isTop(Subscribe.class))
				                                                   G.delayCall(8, ()->qs());

				                                        return;
			                              }

			for(TextView tv : resetup)setupText(tv);

			resetup.clear();

			updprc();
		});
	}

	private void updprc() {

		if(ui==null)return;

		Data.Product p6=App.findProduct("vip_6_months"  ); if(p6==null)return;

		Data.Product p12=App.findProduct("vip_12_months"); if(p12==null)return;

		// Percentage saved per month by the 12-month plan. Example: 4990000 and 7990000 give
		// 4990000 - 3995000 = 995000, which is 19.94% of the 6-month price and shows as -20%.
		long dp=Math.round((p6.microprice - p12.microprice/2)*100.0/p6.microprice);

		ui.discount02.setText("-"+dp+"%");
	}

	// ---------------------------------------------------------------------------------------------- setup bonuses

	private void setupFree(int nfd){

		ui.freedays.setText(App.gets(R.string.subscribe_bonus_free_text));
	}

	private void genBonuses() {String prx="subscribe_bonus_";

		StringBuilder tks=new StringBuilder(prx);

		// Walks subscribe_bonus_0, _1 and so on, resetting tks to the prefix each time, and stops
		// at the first index with no _title string. The icon comes from drawable vb<f> when it
		// exists.
		for(int f=0,tl=tks.length();true;f++) {tks.setLength(tl);tks.append(f);

			int rs=Utils.string2id(tks+"_title");if(rs==0)break;

			String ttl=App.gets(rs);

			String txt=App.gets(Utils.string2id(tks+"_text"));

			View v= CoreApp.ca().getLayoutInflater().inflate(R.layout.bonus_item, ui.bonuses, false);

				        rs=Utils.string2drwid("vb"+f);if(rs!=0){
					          ImageView iv=v.findViewById(R.id.icon );

				             iv.setImageDrawable(App.getResDrawable(rs));
			}

			((TextView)v.findViewById(R.id.title)).setText(ttl);
			((TextView)v.findViewById(R.id.text )).setText(txt);


			String hs=(tks+"_help").toString();v.findViewById(R.id.clickable).setOnClickListener((ho)->{com.velrorix.odigo.uispecial.I.showHelp((String)hs);});

			ui.bonuses.addView(v);

		}

	}

	@Override
	protected View buildView(LayoutInflater li, ViewGroup parent) {

		App.meteor.event();

		App.hideKeyboard          (  );
		qs                        (  );

		ui=FragSubscribeBinding.inflate(li, parent, false);

		// When the header bitmap loads, topMargin becomes its height minus 25dp and the scroll
		// handler runs with 0, so the handler assigned below must be in place by then.
		ImageProc.load("file:///android_asset/viphead.png", ui.shapka, (b)->{

			((ViewGroup.MarginLayoutParams)ui.all.getLayoutParams()).topMargin=b.getHeight()-Consts.DpToPix(25);

			ui        .getRoot ().    requestLayout();ui.sv.handler.rslt(0);
		});

		ui.back.setOnClickListener((v)->CoreApp.ca().back());

		// Shifting the header by y/2-2 makes it move at about half the scroll speed. Until y
		// passes the content's top margin, the pads, shadow and static text stay hidden.
		ui.sv.handler=(y)-> { float[] ms= new float[9];

			            ms[0]=1;  ms[1]=0; ms[2]=0;
			            ms[3]=0;  ms[4]=1; ms[5]=y/2-2;
			            ms[6]=0;  ms[7]=0; ms[8]=1;  Matrix mm=new Matrix(); mm.setValues(ms); ui.shapka.setImageMatrix(mm);

			ViewGroup.MarginLayoutParams  al=(ViewGroup.MarginLayoutParams)ui.all.getLayoutParams();

			if(al.topMargin>=y){ ui.padleft.setAlpha(0);ui.padrite.setAlpha(0);ui.statictext.setAlpha(0);ui.shadow.setAlpha(0); } // зашхерили все тени и т.п.

			else{ ui.statictext.setAlpha(1);

				// Past that point they fade in over 20dp. Example: topMargin 500, y 510 and a 40
				// px dp20 give fa 0.25, which also picks the text size between 30 and 19.
				float fa=(float)(y-al.topMargin)/Consts.dp20;

				if(fa>1)fa=1;

				ui.padleft.setAlpha(fa);ui.padrite.setAlpha(fa);ui.shadow.setAlpha(fa);
				float tsz=Bench.lerpFloat(30, 19, fa);
				ui.statictext.setTextSize(tsz);
			}
		};

		FBALog.vipopen();


		setupPayButton     ("vip_6_months" , ui.subs01);
		setupPayButton     ("vip_12_months", ui.subs02);

		updprc();


										                       setupFree(3);

		genBonuses();

		SpannableStringBuilder ssb=new SpannableStringBuilder();

		         ssb.append(App.gets(R.string.pay_andr_bottom_text));

		// The span starts after the added space, so only the terms text becomes the link.
		int a=ssb.length()+1;   ssb.append(" ").append(App.gets(R.string.pay_link_terms));ssb.setSpan(new Utils.LinkSpan("https://app.example/policy", App.getResColor(R.color.yellowbutton)), a, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		ui.terms.setText(ssb);
		ui.terms.setOnTouchListener((v, e)->Utils.onTouch(v, e));

		return ui.getRoot();
	}

	@Override
	public boolean doBack() {

		// Logs the close before the normal back handling.
		FBALog.vipclose();

		return super.doBack();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

	}
}
