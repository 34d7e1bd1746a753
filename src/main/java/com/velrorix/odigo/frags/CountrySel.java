/*
 * Full-screen picker listing the countries from a string-array resource, with a live search box in
 * the toolbar. Typing feeds Adapter.refilter, which scans on a Filtrator and hands a filtered list
 * back to the adapter through runOnUiThread. A null query from the toolbar drops the filter
 * directly. Tapping a row stores its country id in App.settings, saves, sends the profile update
 * and navigates back.
 */
package com.velrorix.odigo.frags;

import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragCountryselBinding;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ui.Frag;

import java.util.ArrayList;

public class CountrySel extends F<Frag.NoState>
{
	@Override protected View buildView(LayoutInflater inflater, ViewGroup container)
	{
		setHasOptionsMenu(true);
		FragCountryselBinding ui = FragCountryselBinding.inflate(inflater, container, false);
		ui.lv.setDivider(null);
		ui.lv.setDividerHeight(0);
		Adapter ad = new Adapter();
		ui.lv.setAdapter(ad);
		CountrySel self = this;
		ui.toolbar.setTitle(App.gets(R.string.country_title), true);
		ui.toolbar.initBack(() -> self.onBackPressed());
		ui.toolbar.setRiteIconScale(0.6f);
		ui.toolbar.ediatble(App.getResDrawable(R.drawable.ic_find), App.getResDrawable(R.drawable.ic_cross), query -> {
			if(query == null){ad.carr_filtered = null; ad.notifyDataSetChanged();}
				else ad.refilter(query);
		});
		return ui.getRoot();
	}

	/**
	 * Rows are a 16dp spacer at position 0, the list entries, and a shadowed footer at the last
	 * position, so every data index is position minus one. Each new search or clear bumps
	 * searchtag, and any scan whose tag no longer matches throws its work away.
	 */
	static class Adapter extends BaseAdapter
	{
		private Utils.Filtrator lastsearcher;
		private Utils.Highliter hlter;
		int searchtag=0;
		/**
		 * Index 0 is left null and shows as the placeholder row. Entries 1..n hold the decoded
		 * resource strings, whose first four characters are what Utils.countryId reads.
		 */
		String carr[];
		ArrayList<String> carr_filtered;
		final void refilter(final String search)
		{
			if(search.isEmpty())
			{
				searchtag++;
				if(lastsearcher!=null) lastsearcher.stopSearch();
				lastsearcher=null;
				carr_filtered=null;
				notifyDataSetChanged();
				return;
			}
			Utils.Filtrator fltr=new Utils.Filtrator(search){
				@Override public void run()
				{
					ArrayList<String> tmp = new ArrayList<>();
					for(String s : carr) if(s !=null) {
						if (Utils.match(s.substring(4), sa)) tmp.add(s);
						if (tag != searchtag) return;
					}
					if (tag != searchtag) return;
					CoreApp.ca().runOnUiThread(() -> {
						// Checked again on the UI thread, because a newer search may have started
						// between posting and running. The lastsearcher check drops results from a
						// search that was replaced.
						if (tag != searchtag || lastsearcher!= this) return;
						hlter = new Utils.Highliter(sa);
						carr_filtered=tmp;
						lastsearcher=null;
						notifyDataSetChanged();
					});
				}
			};
			// The tag is set before start. The previous search is stopped and, because of the
			// bumped tag, ignored even if it still finishes.
			fltr.tag = ++searchtag;
			if(lastsearcher!=null) lastsearcher.stopSearch();
			lastsearcher = fltr;
			fltr.start();
		}
		@Override public boolean hasStableIds(){return true;}
		@Override public long getItemId(int position){return position==0 || position==getCount()-1 ? 0 : Utils.countryId((String) getItem(position));}
		Adapter()
		{
			String sss[]= App.ctx().getResources().getStringArray(R.array.countries);
			carr =new String[sss.length+1];
			int i=1;
			for(String s:sss) carr[i++]= Utils.decres(s);
		}
		/**
		 * The extra two rows are the header and footer. Example: 200 countries give carr.length
		 * 201 and a count of 203; position 1 is the placeholder and 202 is the footer.
		 */
		@Override public int getCount(){return(carr_filtered!=null ? carr_filtered.size() : carr.length)+2;}
		@Override public Object getItem(int position){
			if(position==0 || position==getCount()-1) return null;
			position--;
			return(carr_filtered!=null ? carr_filtered.get(position) : carr[position]);
		}
		//header and footer rows use the header/footer view type
		@Override public int getItemViewType(int position){return(position==0 || position==getCount()-1 ? -2 : 0);}
		@Override public View getView(int position, View convertView, ViewGroup parent)
		{
			if(position==0){
				View v=new View(CoreApp.ca());
				v.setMinimumHeight(Consts.DpToPix(16));
				return v;
			}
			if(getCount()-1 == position){
				LinearLayout ll=new LinearLayout(CoreApp.ca());
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setMinimumHeight(Consts.DpToPix(16));
				View v=new View(CoreApp.ca());
				v.setBackground(App.getResDrawable(R.drawable.gradient_shadow));
				ll.addView(v, new LinearLayout.LayoutParams(-1, Consts.dp5));
				return ll;
			}
			if (convertView == null)
			{
				LayoutInflater li = CoreApp.ca().getLayoutInflater();
				convertView = li.inflate(R.layout.country_item,null);
			}
			TextView tv = convertView.findViewById(R.id.text);
			SpannableStringBuilder sb = new SpannableStringBuilder();
			String label = (String) getItem(position);
			int cid = 0;
			if(label==null) sb.append(App.gets(R.string.profile_placeholder_no));
			else
			{
				// The placeholder keeps cid 0, so it shows the marker when the saved country is 0.
				cid = Utils.countryId(label.substring(0, 4));
				sb.append(label,0,4);
				sb.append("  ");
				sb.append(label,4,label.length());
				if(carr_filtered!=null && hlter != null) hlter.highlite(sb, 0x80000080);
			}
			tv.setText(sb);
			convertView.findViewById(R.id.pimpa).setVisibility(cid==App.settings.country ? View.VISIBLE : View.GONE);
			final int fcid=cid;
			((LinearLayout)convertView).getChildAt(0).setOnClickListener(v->{
				App.settings.country=fcid;
				App.saveSettings();
				App.meteor.sendProfileInfo(32);
				CoreApp.ca().back();
			});
			return convertView;
		}
	}
}
