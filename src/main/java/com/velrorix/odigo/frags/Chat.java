package com.velrorix.odigo.frags;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Avas;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.ChatView;
import com.velrorix.odigo.ctls.GiphTransitionView;
import com.velrorix.odigo.ctls.GiphView;
import com.velrorix.odigo.databinding.FragChatBinding;
import com.velrorix.odigo.tabs.Friends;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.BMenu;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.odigo.uispecial.ImageViewer;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.Ticker;
import com.velrorix.toolkit.ui.FragScroller;
import com.velrorix.toolkit.ui.Helpers;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

/**
 * The chat screen of one Data.ChatHub: a friend, or a story's comments. ChatView shows the
 * messages and reaches this screen through the Glob junction.
 */
public class Chat extends F<Chat.State>
{
	public static final int AVASIZE=Consts.dp40;

	/**
	 * True while the screen is paused (the app is in the background): nothing is marked read and
	 * notifications are shown.
	 */
	public static boolean collapsed=false;

	static Data.ChatHub current;

	/**
	 * Event 0x200000 after a friend was deleted.
	 */
	public static class RemoveFriend
	{
		public String id;

		public RemoveFriend(String id)
		{
			this.id=id;
		}
	}

	static class State
	{
		Data.ChatHub chat;
		Data.ChatMessage reply;
	}

	FragChatBinding ui;
	public Ticker tick100=new Ticker(100);
	FragScroller fragScroller=new FragScroller();
	GiphView pausedgv;
	long typed=0;
	// answers ChatView and GiphTransitionView asking for their Chat; held here as Glob keeps it weakly
	Glob.JuncParent<Chat> junc=new Glob.JuncParent<>(this, o->o instanceof ChatView||o instanceof GiphTransitionView);

	public Chat()
	{
		// 0x10000 taps in the messages, 0x200000 friend changes, 0x400000 message list changes
		super(0x610000);
	}

	/**
	 * The chat shown last; callers check Frag.isActive(Chat.class) where it matters.
	 */
	public static Data.ChatHub getCurrent()
	{
		return current;
	}

	public static int getMaxImageWidth()
	{
		return Consts.screenWidth()*3/5;
	}

	public static int getMaxImageHeight()
	{
		return Consts.screenHeight()/2;
	}

	public static void updateTrButtons()
	{
		Chat chat=G.get().find(Chat.class);
		if(chat!=null&&chat.ui!=null)
		{
			chat.ui.chatview.updateTrButtons();
			chat.trButtons();
		}
	}

	/**
	 * The open friend's unread counter changed: what arrived while the chat is open is read.
	 */
	public static void updateUnread()
	{
		if(current!=null)
			current.makeAllRead();
	}

	@Override
	protected State prepareState(State s, Object arg)
	{
		if(s==null)
		{
			s=new State();
			s.chat=(Data.ChatHub)arg;
		}
		return s;
	}

	@Override
	protected View buildView(LayoutInflater inf, ViewGroup container)
	{
		ui=FragChatBinding.inflate(inf, container, false);
		Data.ChatHub c=state.chat;
		current=c;

		ui.blurView.setupWith(ui.refresher);
		ui.chatview.setChatHub(c);
		// pulling down at the top loads 25 older messages
		ui.refresher.setOnRefreshListener(done->c.loadMessages(()->done.refreshDone()));

		ui.back.setOnClickListener(v->onBackPressed());
		ui.desc.setOnClickListener(v->
		{
			if(c instanceof Data.Friend)
				CoreApp.ca().toFrag(AlienProfile.class, c);
		});
		ui.opts.setOnClickListener(v->c.buildOptions(this).showFromUpRite());
		ScaleButton.setAction(ui.selftr, ()->CoreApp.ca().toFrag(TranslationSettings.class, c));
		ui.pgdnb.setOnClickListener(v->ui.chatview.scrollToBottom());
		ScaleButton.setAction(ui.cancelReply, ()->setReply(null));
		ScaleButton.setAction(ui.giph, ()->
				((GiphsGallery)fragScroller.start(GiphsGallery.class, (GiphsGallery.Selection)(id, url, size)->
				{
					fragScroller.close(true);
					post("", id, size);
				})).show(ui.getRoot(), null));

		// mode 0 (empty text, images allowed) picks a photo, mode 1 sends the text
		ui.send.setModes(R.drawable.ic_photo_flash_auto, R.drawable.ic_done);
		ScaleButton.setAction(ui.send, ()->
		{
			String text=ui.intext.getText().toString().trim();
			if(!text.isEmpty())
			{
				ui.intext.setText("");
				post(text, null, null);
			} else if(c.allowImages())
			{
				BMenu m=BMenu.build(v->{});
				m.addItem(R.drawable.ic_photo_flash_auto, R.drawable.ic_grid, Camera::takePhotoAndSend,
						()->Gallery.allDevicePicsWithEdit(c::sendImage));
				m.showForCenter();
			}
		});
		ui.intext.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s)
			{
				sendMode();
				// the typing mark goes out at most every 3 s
				long now=SystemClock.uptimeMillis();
				if(s.length()>0&&now-typed>3000)
				{
					typed=now;
					c.typing();
				}
			}
		});

		ui.info.setVisibility(View.GONE);
		showPgDnButton(false);
		setReply(state.reply);
		updateHeader();
		trButtons();
		sendMode();
		return ui.getRoot();
	}

	private void updateHeader()
	{
		// also posted by the "was online" text, maybe after the screen is gone
		if(state==null) return;
		Data.ChatHub c=state.chat;

		ui.login.setText(c.getHeaderText());
		Avas.Ava ava=c.getAva();
		ui.avablock.setVisibility(ava!=null?View.VISIBLE:View.GONE);
		if(ava!=null)
			ava.loadTo(-1, ChatView.constHdrAvaHeight, true, ui.ava);
		Drawable sign=c.getAvaSign();
		ui.sign.setVisibility(sign!=null?View.VISIBLE:View.GONE);
		ui.sign.setImageDrawable(sign);

		SpannableStringBuilder status=new SpannableStringBuilder();
		if(c instanceof Data.Friend)
			((Data.Friend)c).getStateOrTimeWas(status, true, this::updateHeader);
		ui.status.setText(status);

		ui.opts.setVisibility(c.allowOptions()?View.VISIBLE:View.GONE);
		ui.info.setText(c.getNoMessagesInfo());
		ui.nochat.setText(c.getNoMessagesInfo());
		boolean open=c.allowMessaging();
		ui.bottompanel.setVisibility(open?View.VISIBLE:View.GONE);
		ui.nochat.setVisibility(open?View.GONE:View.VISIBLE);
	}

	private void trButtons()
	{
		ui.selftr.setVisibility(state.chat.allowTranslate(null)?View.VISIBLE:View.GONE);
		ui.autosign.setVisibility(state.chat.isOptionAutoTr()?View.VISIBLE:View.GONE);
	}

	private void sendMode()
	{
		ui.send.setMode(ui.intext.length()==0&&state.chat.allowImages()?0:1);
	}

	private void setReply(Data.ChatMessage cm)
	{
		state.reply=cm;
		ui.replyPanel.setVisibility(cm!=null?View.VISIBLE:View.GONE);
		if(cm!=null)
		{
			Data.Sender s=cm.getSender();
			ui.replyInfo.setText((s!=null?s.login():App.settings.login)+"\n"+cm.message);
		}
	}

	/**
	 * Sends a text, or a GIF when gid is set, as a reply if the reply panel is open.
	 */
	private void post(String text, String gid, Point size)
	{
		String id=Utils.randomMeteorId();
		Data.ChatMessage reply=state.reply;
		setReply(null);
		state.chat.sendMessage(new Data.MessageSendData()
		{
			@Override
			public String messageId() {return id;}

			@Override
			public String message() {return text;}

			@Override
			public String textToEncode()
			{
				return gid==null?Data.MessageSendData.super.textToEncode():Data.ChatGiph.unparse(gid, text);
			}

			@Override
			public Data.ChatMessage replyTo() {return reply;}

			@Override
			public Point box() {return size;}

			@Override
			public int type() {return gid==null?Data.ChatMessage.MT_TEXT:Data.ChatMessage.MT_GIF;}

			@Override
			public Data.ChatMedia media(Data.ChatMessage m) {return gid==null?null:new Data.ChatGiph(m, gid, size);}
		});
	}

	/**
	 * A tapped message: reply and delete (own comments) or report (others' comments) in a story;
	 * delete in a friend chat.
	 */
	private void messageMenu(Data.ChatMessage cm)
	{
		if(cm.system()) return;
		Data.ChatHub c=state.chat;
		Runnable del=null;
		if(c instanceof Data.Friend)
			del=()->App.meteor.delMessage(((Data.Friend)c).fid, cm.docid);
		else if(cm.self())
			del=()->App.meteor.delComment(((Data.Story)c).id, cm.docid);

		BMenu m=BMenu.build(v->{});
		if(c.allowReply())
			m.addItem(R.drawable.ic_undo, del!=null?R.drawable.ic_delete:R.drawable.ic_dislike, ()->setReply(cm),
					del!=null?del:()->I.showAbuseMenu(((Data.Story)c).id, cm.docid, null, null));
		else
			m.addItem(App.gets(R.string.stories_delete_button), R.drawable.ic_delete, App.getResColor(R.color.commonbutton), del);
		m.showForCenter();
	}

	/**
	 * The request buttons answer "+fid" (accept) or "-fid" (reject).
	 */
	private void answer(String s)
	{
		state.chat.getCommon().forEach(m->
		{
			if(!m.isRequestIn()) return Data.MessageHandler.R_CONTINUE;
			m.disableButtons();
			return Data.MessageHandler.R_CONTINUE_CHANGED;
		});
		String fid=s.substring(1);
		if(s.charAt(0)=='+')
			App.meteor.acceptRequest(fid, ()->{});
		else
			App.meteor.rejectRequest(fid);
	}

	public ChatView getChatView()
	{
		return ui!=null?ui.chatview:null;
	}

	public void enableRefresh(boolean on)
	{
		ui.refresher.setEnabled(on);
	}

	public void scrolled(int x)
	{
		updateBluredHeader();
	}

	public void showPgDnButton(boolean show)
	{
		ui.pgdn.setVisibility(show?View.VISIBLE:View.GONE);
	}

	public void updateBluredHeader()
	{
		ui.blurView.invalidate();
	}

	/**
	 * Something animated between screen y top and bottom: the header is redrawn if it covers it.
	 */
	public void updateBluredHeader(int top, int bottom)
	{
		int[] xy=new int[2];
		ui.blurView.getLocationOnScreen(xy);
		if(top<xy[1]+ui.blurView.getHeight()&&bottom>xy[1])
			updateBluredHeader();
	}

	/**
	 * While a GIF plays in the full-screen viewer, its copy in the list is not redrawn.
	 */
	public boolean isPaused(GiphView gv)
	{
		return gv==pausedgv;
	}

	public void pausgv(GiphView gv)
	{
		pausedgv=gv;
	}

	public void unpausgv()
	{
		pausedgv=null;
	}

	/**
	 * Leaves the chat, e.g. after the friend was deleted or reported.
	 */
	public void stop()
	{
		if(CoreApp.ca().getActiveFrag()==this)
			CoreApp.ca().back();
	}

	/**
	 * After leaving the chat nothing more can be sent.
	 */
	public void stopMessaging()
	{
		ui.bottompanel.setVisibility(View.GONE);
		ui.nochat.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		collapsed=false;
		shown();
	}

	@Override
	public void onBackShown()
	{
		super.onBackShown();
		shown();
	}

	private void shown()
	{
		current=state.chat;
		state.chat.onResume();
		state.chat.getCommon().onResume(state.chat);
	}

	@Override
	public void onPause()
	{
		collapsed=true;
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		if(current==state.chat)
			current=null;
		super.onDestroy();
	}

	@Override
	public boolean doBack()
	{
		if(fragScroller.close(true))
			return false;
		return super.doBack();
	}

	@Override
	public void globalEvent(int event, Object data)
	{
		if(ui==null) return;

		// taps come from the chat on top only
		if((event&0x10000)!=0&&CoreApp.ca().getActiveFrag()==this)
		{
			if(data instanceof Data.MessageClick)
				messageMenu(((Data.MessageClick)data).cm);
			else if(data instanceof Data.FromMessage)
				ui.chatview.scrollToMessage(((Data.FromMessage)data).id);
			else if(data instanceof Data.ChatMedia)
			{
				Data.ChatMedia media=(Data.ChatMedia)data;
				ImageViewer iv=media.onClick(media.cm.getView(ui.chatview));
				if(iv!=null)
					iv.show(null);
				else
					G.get().clrBit(1048576);
			} else if(data instanceof Data.MessageButtonWV)
				CoreApp.ca().toFrag(HTMLViewer.class, new HTMLViewer.Link(((Data.MessageButtonWV)data).link));
			else if(data instanceof Data.MessageButtonUp)
				Helpers.goMarket();
			else if(data instanceof String)
				answer((String)data);
		}

		if((event&0x200000)!=0)
		{
			if(data instanceof Friends.RefreshParams&&((Friends.RefreshParams)data).friend==state.chat)
				updateHeader();
			if(data instanceof RemoveFriend&&state.chat instanceof Data.Friend&&((Data.Friend)state.chat).fid.equals(((RemoveFriend)data).id))
				stop();
		}

		// Chat.class: the messages asked for on opening have been loaded
		if((event&0x400000)!=0&&(data==Chat.class||data==state.chat.getCommon()))
		{
			if(data==Chat.class)
				ui.chatview.refresh();
			ui.info.setVisibility(state.chat.getCommon().isEmpty()?View.VISIBLE:View.GONE);
		}
	}
}
