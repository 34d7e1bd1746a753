/*
 * Scans the app's picture folders for images holding account QR codes and shows the decoded
 * accounts as a swipeable list, where a tap imports an account and the delete button removes its
 * file. importList runs a Task1 in the background to collect and sort the files and decode each
 * one, then opens the fragment. Each decoded account becomes an AccDataItem on the UI thread and
 * joins the requestinfo queue. The queue is drained one entry at a time through load, and an
 * account row is added by setItem only once its login and avatar arrive. State.list is shared with
 * the adapter and always ends with a separator item whose id is 0.
 */
package com.velrorix.odigo.frags;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;
import com.woxthebox.draglistview.swipe.ListSwipeItem;
import com.velrorix.odigo.App;
import com.velrorix.odigo.Avas;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragListimportBinding;
import com.velrorix.odigo.drawable.LoadingImageDrawable;
import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.InfoText;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.Interfaces;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Импорт аккаунтов в файловой системе
 */
public class ListImport extends F<ListImport.State> {
	/**
	 * Null until buildView inflates the layout; the not-found handler in importList checks it
	 * before touching info.
	 */
	FragListimportBinding ui;
	/**
	 * Parent side of the link to background tasks: its filter accepts only Task1 objects, and
	 * onResume calls distribute so a Task1's parent.getParent callbacks receive this fragment.
	 */
	Glob.JuncParent<ListImport> junk2child=new Glob.JuncParent<>(this, o->o instanceof Task1);
	ItemAdapter adapter;
	InfoText info;
	
	/**
	 * A file Uri with the sequence number fetchImports gave it; ordering is by path string, so
	 * after sorting, files from the same folder sit next to each other.
	 */
	static class FilePair implements Comparable<FilePair>{
		Uri uri;
		int id;
		
		FilePair(Uri _uri, int _id){
			id=_id;
			uri=_uri;
		}
		
		@Override
		public int compareTo(FilePair o) {
			return uri.getPath().compareTo(o.uri.getPath());
		}
	}

	/**
	 * Текущее состояние списка
	 */
	static class State {
		/**
		 * Элементы списка
		 */
		ArrayList<Item> list = new ArrayList<>();
		
		/**
		 * Текст когда список пустой
		 */
		String emptytitle = null;
		
		/**
		 * Флаг что поиск завершен
		 */
		boolean searchdone = false;
		
		/**
		 * Разрешены ли клики по элементам списка
		 */
		boolean allowClick = true;
		
	}
	
	/**
	 * A new State is made only when none exists yet; a String param becomes the empty-list text,
	 * which importList sets to the scan-in-progress string.
	 */
	@Override
	protected State prepareState(State state, Object param) {
		if (state==null) {
			state=new State();
			if (param instanceof String) state.emptytitle=(String)param;
		}
		return state;
	}
	
	/**
	 * Колбэк перебора найденных папок изображений приложения
	 */
	public interface FileResult{
		/**
		 *
		 * @param v пользовательские данные - аккумулятор между вызовами
		 * @param populate найденная папка; NULL после завершения перебора
		 * @return новое значение аккумулятора
		 */
		Object rslt(Object v, File populate);
	}
	
	/**
	 * Найти/создать папки приложения в папке Картинок устройства
	 *
	 * @param create флаг что папка должна быть создана если ее нет
	 * @param result колбэк; вызывается для каждой найденной папки и в конце с NULL
	 */
	static void findMyPictureDir(boolean create, FileResult result) {
		// With no callback and nothing to create there is no work to do.
		if (result==null && !create) return;
		File pic=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
		// listFiles returns null when Pictures is missing or unreadable; the search is then
		// skipped and the callback only gets the final null.
		File fi[]=pic.listFiles();
		// Accumulator passed from one callback call to the next; it starts as null.
		Interfaces.FloatingObject accu=new Interfaces.FloatingObject();
		boolean found=false;
		if (fi!=null)
		for (String fn: App.MYPICSPATHS) {
			for (File f : fi) {
				if (f.isDirectory() && f.getName().equals(fn)) {
					// Only the first name counts as found, because that is the only folder create
					// will make.
					if (fn.equals(App.MYPICSPATHS[0])) found=true;
					if (result!=null) accu.v=result.rslt(accu.v, f);
				}
			}
			// With create set, only the first name is searched, so the callback sees only that
			// folder.
			if (create) break; //только для первого варианта ищем путь и создаем если надо
		}
		if (create && !found) { //нужно создать папку
			CoreApp.ca().permExtStorWrite(() -> {
				// On Android 10+ inserting a MediaStore row with a RELATIVE_PATH creates the
				// folder; the rescan with create=false then reports it to the callback, followed
				// by the final null.
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) { //на Android 10+ создаем через MediaStore
						ContentValues cv=new ContentValues();
						cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
						cv.put(MediaStore.MediaColumns.DISPLAY_NAME, App.MYPICSPATHS[0]);
						cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES+File.separator+App.MYPICSPATHS[0]);
						CoreApp.ca().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
					findMyPictureDir(false, result);
				}
				else {
					// Before Android 10 the folder is made directly, then reported together with
					// the closing null call.
					File f=new File(pic, App.MYPICSPATHS[0]);
					f.mkdir();
					if (result!=null) {
						accu.v=result.rslt(accu.v, f);
						result.rslt(accu.v, null);
					}
				}
			}, denied -> {
				// If permission is denied, the callback only gets the final null.
				if (result!=null) result.rslt(accu.v, null);
			});
		}
		else if (result!=null) result.rslt(accu.v, null);
	}
	
	public interface FetchResult{
		void rslt(ArrayList<FilePair> fp);
	}
	
	/**
	 * Считать список изображений в папках приложения
	 * @param result коллбэк
	 */
	private static void fetchImports(FetchResult result) {
		// The accumulator is the growing list of files; the first folder's call creates it.
		findMyPictureDir(false, (v,f)->{
			ArrayList<FilePair> res = v!=null? (ArrayList<FilePair>)v: new ArrayList<FilePair>();
			// An empty result is passed as null, and importList treats null as nothing found.
			if (f==null) result.rslt(res.isEmpty()? null: res);
			else {
				for (File u: f.listFiles()) {
					// Ids count from 1 across all folders in visiting order, e.g. 3 files in the
					// first folder and 2 in the second get ids 1 to 5.
					res.add(new FilePair(Uri.fromFile(u), res.size() + 1));
				}
			}
			return res;
		});
	}
	
	public static void imp(CommCore.AccountData account) {
		ImportCam.applyAccounData(account);
	}
	
	/**
	 * Поиск аккаунтов в изображениях папок приложения и открытие списка импорта
	 */
	public static void importList() {
		// Decoding runs off the UI thread; every list change is posted to the UI thread and
		// applied only while ListImport is the top fragment.
		new Task1(){
			@Override
			protected Void doInBackground(Void... x) {
				fetchImports((list) -> {
					if (list!=null) {
						//проверяем, лежат ли файлы в разных папках
						Collections.sort(list);
						// sublists becomes true when the sorted files have different parent folder
						// names, e.g. .../Pictures/A/x.png and .../Pictures/B/y.png.
						boolean sublists=false;
						String p0=null;
						for (FilePair fp : list) {
							String path=fp.uri.getPath();
							// Two cuts keep only the parent folder name: ".../Pictures/A/x.png"
							// becomes ".../Pictures/A" and then "A".
							path=path.substring(0, path.lastIndexOf(File.separatorChar));
							path=path.substring(path.lastIndexOf(File.separatorChar)+1);
							if (p0==null) p0=path;
							else
							if (!p0.equals(path)) {
								sublists=true;
								break;
							}
						}
						for (FilePair fp : list) {
							// Copied into a local so the UI-thread lambda can capture it.
							boolean msublist=sublists;
							try {
								// The name is taken from the Uri string, so it is URL-decoded for
								// display.
								String filename= URLDecoder.decode(new File(fp.uri.toString()).getName(), "UTF-8");
								CommCore.AccountData accountData = parseBitmap(fp.uri);
								if (accountData != null) {
									CoreApp.ca().runOnUiThread(() -> {
										if (CoreApp.ca().isTop(ListImport.class)) {
											parent.getParent(this, (parent) -> {
												// The constructor puts the item in the load queue;
												// it only shows up in the list once its user info
												// has loaded.
												AccDataItem ai = parent.new AccDataItem(accountData, fp.uri.getPath(), filename);
												if (msublist) {
													String path=fp.uri.getPath();
													path=path.substring(0, path.lastIndexOf(File.separatorChar));
													// path0 and listname ("A/x.png") are used by
													// AccDataItem.load to label rows when the accounts
													// come from more than one folder.
													ai.path0=path.substring(path.lastIndexOf(File.separatorChar)+1);
													ai.listname=ai.path0+File.separator+filename;
												}
											});
										}
									});
								}
							}
							catch (Exception ignored) {
							}
						}
					}
					// searchdone unlocks the gallery button in buildView.
					if (list!=null && !list.isEmpty()) {
						CoreApp.ca().runOnUiThread(() -> {
							if (CoreApp.ca().isTop(ListImport.class)) {
								parent.getParent(this, (parent) ->
										parent.state.searchdone=true
								);
							}
						});
					}
					else {
						CoreApp.ca().runOnUiThread(() -> {
							if (CoreApp.ca().isTop(ListImport.class)) {
								parent.getParent(this, (parent) ->
										CallProxy.tryn(attempt->{
											if (parent.ui==null) return false;
											parent.info.setText(R.string.import_file_not_found, false);
											parent.state.searchdone=true;
											return true;
										})
								);
							}
						});
					}
				});
				return null;
			}
		}.execute();
		// Started after execute, so the task's UI callbacks are dropped unless this fragment is on
		// top by the time they run; the scan text becomes State.emptytitle.
		CoreApp.ca().toFrag(ListImport.class, App.gets(R.string.import_file_scan));
	}
	
	/**
	 * Получить аккаунт из QR-кода на изображении устройства
	 *
	 * @param bmp путь в content resolver`е
	 * @return учетка из кода или null
	 */
	static CommCore.AccountData parseBitmap(Uri bmp){
		// Any failure in opening, decoding, QR reading or account parsing returns null, including
		// images that have no QR code.
		try {
			InputStream in = CoreApp.ca().getContentResolver().openInputStream(bmp);
			Bitmap bm = BitmapFactory.decodeStream(in);
			in.close();
			return App.decodeAccount(ImportCam.parseqr(bm).getText());
		}
		catch (Exception ex){
			return null;
		}
	}
	
	/**
	 * Элемент с аккаунтом, считанным из файла
	 */
	class AccDataItem extends ItemData{
		String filename;
		String fullfilename;
		/**
		 * Set only when importList found files in more than one folder.
		 */
		String listname;
		String path0;
		
		/**
		 * fullpath is the file that onmenu deletes; name is the row title.
		 */
		AccDataItem(CommCore.AccountData ad, String fullpath, String name){
			account=ad;
			fullfilename=fullpath;
			filename=name;
			requestinfo.add(this);
			// The load chain is started only when this item is the only entry in the queue.
			if (requestinfo.size()==1) CallProxy.post(ListImport.this::load);
		}
		
		CommCore.AccountData account;
		/**
		 * Set by onmenu and checked by onclick, so a row being removed cannot start an import.
		 */
		boolean deleted = false;
		
		@Override
		void onmenu() {
			// The flag is set even if deleting the file fails, which leaves the row in place but
			// blocks clicks on it.
			deleted=true;
			if (Utils.deleteFile(fullfilename)) {
				for (int i = 0; i < state.list.size(); ++i) {
					if (state.list.get(i).data == this) {
						// Open swipes are closed before the delayed removal.
						ui.lv.resetSwipedViews(null);
						final Item it = state.list.get(i);
						// Removal waits 300 ms after the swipe reset. The item is looked up again
						// at removal time.
						CallProxy.post(300, () -> {
							state.list.remove(it);
							adapter.notifyDataSetChanged();
						});
					}
				}
			}
		}
		
		@Override
		void onclick(View vv) {
			if (!deleted) {
				// Greys out the other rows and turns off further clicks for the whole list.
				shadeAll(vv);
				ListSwipeItem s=(ListSwipeItem)vv;
				s.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.NONE);
				LinearLayout ll = vv.findViewById(R.id.llh);
				ProgressBar pb = ll.findViewById(R.id.pb);
				// The progress bar doubles as a guard, so imp runs only once for each row view.
				if (pb == null) {
					pb = new ProgressBar(CoreApp.ca());
					pb.setId(R.id.pb);
					pb.setIndeterminate(true);
					pb.setIndeterminateDrawable(LoadingImageDrawable.get(true));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LoadingImageDrawable.SZ, LoadingImageDrawable.SZ);
					lp.rightMargin = Consts.dp10;
					ll.addView(pb, lp);
					ListImport.imp(account);
				}
			}
		}
		
		void load() {
			// Asks for this account's login and avatar; the callback either adds the row, drops
			// the item or puts it back in the queue, and then moves the queue on.
			App.meteor.queryUserInfo(account.userid, (user, ava, astext) -> {
				if (state==null || state.list==null) return;
				int mdelay=1000;
				// When astext is true but the avatar or the user is null, the item is dropped
				// without a row; when astext is false it goes back in the queue to be tried again.
				if (astext) {
					if (ava!=null) {
						if (user!=null) {
							//все нашли - добавляем строку списка
							//последний элемент - разделитель
							int ln=1;
							// The last entry is the separator, so the new line number follows the
							// one before it: with [id1, id2, separator] it is 3; with an empty
							// list it is 1.
							if (state.list.size()>1) {
								ln=state.list.get(state.list.size()-2).id+1;
							}
							Item itm=setItem(ln, filename, Utils.replacer(R.string.import_file_login, user), this);
							itm.ava=ava;
							itm.refreshAva();
						}
					}
				}
				else {
					if (requestinfo.indexOf(this)<0) requestinfo.add(this);
				}
				// Next cycle: right away if keepConnected(false) returns true, otherwise after
				// mdelay (1000 ms).
				if (requestinfo.size()>0) { //очередной цикл
					CallProxy.post((App.meteor.keepConnected(false)? 0: mdelay), ListImport.this::load);
				}
				else { //все загрузили
					// After the queue is drained, folder-qualified names are shown only if the
					// listed items really come from two or more different path0 values.
					boolean grouping=false;
					String ss=null;
					//если элементы из разных папок - показываем имена вместе с папкой
					for (Item i: state.list) {
						AccDataItem instance=((AccDataItem)i.data);
						if (instance!=null && instance.path0!=null) {
							if (instance.path0.equals(ss)) continue;
							if (ss==null) ss=instance.path0;
							else {
								grouping=true;
								break;
							}
						}
					}
					if (grouping) {
						for (Item i: state.list) {
							AccDataItem instance=((AccDataItem)i.data);
							if (instance!=null && instance.listname!=null) {
								i.setText(instance.listname);
							}
						}
					}
					// No account row could be built from any file.
					if (state.list.size()==0) info.setText(R.string.import_file_not_found, 1000, false);
				}
			});
		}
	}
	
	/**
	 * Очередь элементов, ожидающих запроса инфы
	 */
	ArrayList<AccDataItem> requestinfo = new ArrayList<>();
	
	/**
	 * Запросить инфу (логин и аву) для следующего элемента очереди
	 */
	void load() {
		// Removes the head before loading it, so a re-queue inside ai.load adds the item at the
		// tail.
		if (requestinfo.size()>0) {
			AccDataItem ai=requestinfo.get(0);
			requestinfo.remove(0);
			ai.load();
		}
	}
	
	/**
	 * Данные элемента списка и обработка его действий
	 */
	abstract class ItemData {
		void onclick(View vv){}
		void onmenu(){}
	}
	
	/**
	 * Добавить(изменить по номеру строчки) элемент в список
	 *
	 * @param line строчка в итоговом списке
	 * @param text заголовок
	 * @param desc описание
	 * @param data пользовательская дата для обработки клика
	 * @return элемент списка
	 */
	Item setItem(int line, String text, String desc, ItemData data){
		// An existing row with the same line id is updated in place rather than duplicated.
		for (Item i:state.list){
			if (i.id==line) {
				i.setText(text);
				i.setDesc(desc);
				i.data=data;
				return i;
			}
		}
		Item i=new Item(text, desc, data);
		i.id=line;
		// Invariant: the separator is created with the first row and stays last.
		if (state.list.size()==0) { //первый элемент и разделитель
			state.list.add(i);
			state.list.add(new Item());
		}
		else state.list.add(state.list.size() - 1, i); //разделитель всегда последний
		adapter.notifyDataSetChanged();
		info.setText(0);
		return i;
	}
	
	/**
	 * Элемент списка: аккаунт либо разделитель (id==0)
	 */
	public class Item {
		/**
		 * Оболочка элки
		 */
		ListSwipeItem swipeView;
		
		/**
		 * Данные для обработки действий
		 */
		ItemData data;
		
		/**
		 * id элемента (0 - разделитель)
		 */
		int id;
		
		/**
		 * Разрешен ли клик
		 */
		boolean allowClick = true;
		
		/**
		 * Заголовки
		 */
		String text;
		String desc;
		
		/**
		 * Авка если нашли
		 */
		Avas.Ava ava;
		
		/**
		 * Заголовок
		 */
		final void setText(String _atext) {
			// The view is updated only when the item is bound; bind applies the stored text later.
			text = _atext;
			if (swipeView != null) {
				TextView t = swipeView.findViewById(R.id.text);
				t.setText(text);
			}
		}
		
		/**
		 * Отобразить авку в оболочке (если есть)
		 */
		final void refreshAva(){
			if (ava!=null && swipeView!=null) {
				// Avatars are loaded at 42 dp.
				int avaSize = Consts.DpToPix(42);
				ImageView imageView=swipeView.findViewById(R.id.ava);
				ava.loadTo(4, avaSize, true, imageView);
			}
		}
		
		/**
		 * Описание
		 */
		final void setDesc(String _adesc) {
			desc = _adesc;
			if (swipeView != null) {
				TextView t = swipeView.findViewById(R.id.desc);
				t.setText(desc);
				t.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Привязать элемент к представлению
		 *
		 * @param sw элка
		 */
		void bind(ListSwipeItem sw) {
			// The separator is hidden and not swipeable, and it never gets a swipeView, so
			// setText, refreshAva and shadeAll skip it.
			if (id == 0) {
				sw.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.NONE);
				sw.findViewById(R.id.item_layout).setVisibility(View.GONE);
				return;
			}
			swipeView = sw;
			// A left swipe reveals the del button, which is wired below to onmenu.
			sw.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.LEFT);
			sw.findViewById(R.id.item_layout).setVisibility(View.VISIBLE);
			((TextView) sw.findViewById(R.id.text)).setText(text);
			TextView t = sw.findViewById(R.id.desc);
			if (desc != null) {
				t.setVisibility(View.VISIBLE);
				t.setText(desc);
			}
			else t.setVisibility(View.GONE);
			refreshAva();
			sw.findViewById(R.id.del).setOnClickListener((vv) -> data.onmenu());
		}
		
		/**
		 * Разделитель
		 */
		Item() { text=null; desc=null; data=null; };
		
		Item(String atext, String adesc, ItemData _data) {
			text = atext;
			desc = adesc;
			data = _data;
		}
	}
	
	/**
	 * Адаптер списка
	 */
	class ItemAdapter extends DragItemAdapter<Item, ItemAdapter.ViewHolder> {
		
		ItemAdapter() {
			// Stable ids come from Item.id, which setItem makes unique per row; the separator uses
			// 0.
			setHasStableIds(true);
			// The adapter works on state.list itself, so code that changes the list must call
			// notifyDataSetChanged afterwards.
			setItemList(state.list);
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.just_list_item, parent, false);
			return new ViewHolder(v);
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);
			// onItemClicked reads the Item back from this tag.
			holder.itemView.setTag(mItemList.get(position));
			mItemList.get(position).bind((ListSwipeItem) holder.itemView.findViewById(R.id.bitm));
		}
		
		@Override
		public long getItemId(int position) {
			return mItemList.get(position).id;
		}
		
		class ViewHolder extends  DragItemAdapter.ViewHolder {
			ViewHolder(View itemView){
				super(itemView, R.id.bitm, true);
			}
			
			@Override
			public void onItemClicked(View view) {
				Item m = (Item)itemView.getTag();
				// Both the list-wide flag (cleared by shadeAll) and the item's own flag must allow
				// the click.
				if (state.allowClick && m.allowClick) m.data.onclick(m.swipeView);
			}
			
			@Override
			public boolean onItemLongClicked(View __) {
				// Returning true consumes long presses, so nothing else reacts to them.
				return true;
			}
		}
	}
	
	
	/**
	 * Затенить все элементы кроме указанного и запретить клики
	 *
	 * @param exclude элка которую не трогать
	 */
	private void shadeAll(View exclude){
		// After the first row is tapped, no row can be clicked again while this state lasts.
		state.allowClick=false;
		for (Item i: state.list){
			if (i.swipeView!=exclude && i.swipeView!=null){
				int c=App.getResColor(R.color.textgray);
				((TextView)i.swipeView.findViewById(R.id.text)).setTextColor(c);
				((TextView)i.swipeView.findViewById(R.id.desc)).setTextColor(c);
				// Closes any open swipe on the other rows, with animation.
				i.swipeView.resetSwipe(true);
			}
		}
	}
	
	/**
	 * Ручное обновление списка - когда сменилось состояние одной или нескольких элок
	 */
	private void refresh() {
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected View buildView(LayoutInflater _inflater, ViewGroup _container) {
		setHasOptionsMenu(true);
		
		ui= FragListimportBinding.inflate(_inflater, _container, false);
		
		info = new InfoText(ui.info);
		
		ui.lv.getRecyclerView().setVerticalScrollBarEnabled(true);
		// Rows can only be swiped, not reordered.
		ui.lv.setDragEnabled(false);
		
		//обрабатываем свайпы в списке
		ui.lv.setSwipeListener(new ListSwipeHelper.OnSwipeListenerAdapter() {
			@Override
			public void onItemSwipeStarted(ListSwipeItem item) {
				// Closes the other swiped rows, so only one row is open at a time.
				ui.lv.resetSwipedViews(item);
			}
			
			@Override
			public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection) {
			}
		});
		ui.lv.setLayoutManager(new LinearLayoutManager(CoreApp.ca()));
		adapter=new ItemAdapter();
		ui.lv.setAdapter(adapter, true);
		ui.lv.setCanDragHorizontally(false);
		
		ListImport v=this;
		ui.toolbar.initBack(() -> v.onBackPressed());
		ui.toolbar.setTitle(App.gets(R.string.import_file_title), true);
		
		if (state.list.size()>0) info.setText(0);
		else info.setText(state.emptytitle, state.emptytitle.endsWith("..."));
		
		refresh();
		
		ui.gallery.setOnClickListener(view -> {
			// Gallery picks are ignored until the folder scan has finished.
			if (!state.searchdone) return;
			Gallery.allDevicePics(uri -> {
				if (uri!=null) {
					CommCore.AccountData accountData = parseBitmap(uri);
					if (accountData==null) I.askAlert(R.string.import_bad_qr);
					else {
						//копируем файл в основную папку приложения
						findMyPictureDir(true, (v1, f) -> {
							if (f != null) {
								String safefilename=Bench.getFileNameFromURI(uri);
								File bts = new File(f, safefilename);
								// A file with the same name already there means no copy is made
								// and no row is added.
								if (bts.exists()) return v1;
								Bench.copyPictureFile(uri, bts);
								if (bts.exists()) {
									// The new item joins the load queue and appears once its user
									// info arrives.
									new AccDataItem(accountData, bts.getPath(), bts.getName());
								}
							}
							return v1;
						});
					}
				}
			});
		});
		
		return ui.getRoot();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Passes this fragment to any Task1 waiting on it, e.g. one started before the fragment
		// resumed.
		junk2child.distribute();
	}
	
	/**
	 * Фоновая задача поиска
	 */
	private abstract static class Task1 extends AsyncTask<Void, Void, Void>{
		/**
		 * Child side of the link; getParent delivers the ListImport instance to the task's UI
		 * callbacks.
		 */
		Glob.JuncChild<ListImport> parent=new Glob.JuncChild<>(ListImport.class);
	}
	
}
