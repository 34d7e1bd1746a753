/*
 * InviteStatus tracks the invite time the server reports, along with karma. Each time secleft
 * changes, it broadcasts 0x400000 through G with itself as the data. Constructing it requests the
 * status. When keepConnected(false) is false, it also registers for 0x8000000 events and asks
 * again on each connect. The countdown ticks every 60 s while more than a minute is left and every
 * 1 s after that. At zero it queries again. Setting stop ends the ticking.
 */
package com.velrorix.odigo.net;

import android.os.SystemClock;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Glob;

public class Helpers
{
	public static class InviteStatus implements Glob.Receiver
	{
		public String code;
		long endtime = 0;
		public int secleft;
		public int karma = 0;
		public boolean stop = false;

		public InviteStatus()
		{
			updateStatus();
		}

		private void updateStatus()
		{
			if (!App.meteor.keepConnected(false)) {
				G.get().reg(this, 0x8000000);
			}

			App.meteor.getInviteStatus((timeLeft, karma) -> {
				this.karma = karma;
				// A zero time left is broadcast as 0 seconds, and any connection registration is
				// kept, so the next connect asks again.
				if (timeLeft == 0) {
					secleft = 0;
					G.get().summon(0x400000, this);
					return;
				}
				// timeLeft is in milliseconds, measured against elapsedRealtime. Example: 90500
				// gives secleft 90 and a next tick in 60000 ms.
				endtime = SystemClock.elapsedRealtime() + timeLeft;
				updateTimer();
				G.get().unreg(this);
			});
		}

		public final String getLeftText(int rundays)
		{
			return Utils.makeNiceTime(rundays, secleft);
		}

		private void updateTimer()
		{
			if (stop) {
				G.get().unreg(this);
				return;
			}
			secleft = (int)((endtime - SystemClock.elapsedRealtime())/1000);
			if (secleft < 0) {
				secleft = 0;
			}
			G.get().summon(0x400000, this);
			if (secleft > 0) {
				CallProxy.post((secleft > 60 ? 60000 : 1000), this::updateTimer);
			} else {
				// Reaching zero starts a new server query instead of another tick.
				updateStatus();
			}
		}

		@Override
		public void globalEvent(int type, Object data)
		{
			if ((type & 0x8000000) != 0) {
				CommCore.ConnEvent e = (CommCore.ConnEvent)data;
				if (e.connected) {
					updateStatus();
				}
			}
		}
	}
}
