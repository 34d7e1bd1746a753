/*
 * Shows a promo-code page that the pager hides once settings.promoset is true. A PromoCode.UI
 * drives the code field and the confirm button. A successful result saves promoset, hides the
 * button area and moves to the next page. The next and prev buttons move between pages without a
 * code.
 */
package com.velrorix.odigo.frags.reg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.databinding.RegisterPagePromoBinding;
import com.velrorix.odigo.frags.PromoCode;
import com.velrorix.odigo.frags.Register;

public class Promo extends Register.Page
{
	PromoCode.UI uicore = new PromoCode.UI();

	@Override
	protected void inflate(LayoutInflater inflater, ViewGroup container)
	{
		ui = RegisterPagePromoBinding.inflate(inflater, container, false);
	}

	@Override
	protected boolean hidden()
	{
		return App.settings.promoset;
	}

	@Override
	protected void setup(Register r)
	{
		final RegisterPagePromoBinding UI = (RegisterPagePromoBinding)ui;

		UI.getRoot().setOnClickListener(v -> App.hideKeyboard());

		// The callback acts only on true; a false result leaves the page and the settings as they
		// are.
		uicore.setCtls (UI.promo, UI.confirm, (code) -> {
			if (code) {
				App.settings.promoset = true;
				App.saveSettings();

				UI.btnarea.setVisibility(View.GONE);

				r.nextPage(Promo.this);
			}
		});

		UI.btnarea.setVisibility(App.settings.promoset ? View.GONE : View.VISIBLE);

		UI.next.setOnClickListener(v -> r.nextPage(Promo.this));
		UI.prev.setOnClickListener(v -> r.prevPage(Promo.this));
	}
}
