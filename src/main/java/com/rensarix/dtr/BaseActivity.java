/*
 * Extends Unity's native activity with public hooks. Startup configuration, a language code and
 * billing error text come from app resources, while the task, login and billing hooks are empty
 * stubs. Purchase validation is a round trip through Unity: requestPurchaseValidation stores a
 * listener and sends the receipt to GameManager's ValidatePurchase, and OnValidatePurchase passes
 * the returned code to that listener.
 */
package com.rensarix.dtr;

import android.content.res.Configuration;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.rensarix.scifi.panzer.battle.R;

public class BaseActivity extends UnityPlayerNativeActivity
{
	public interface PurchaseValidateListener
	{
		void onValidated(int response);
	}

	/**
	 * Count of outstanding keep-screen-on requests, read and changed only inside the UI-thread
	 * runnable of SetScreenKeep.
	 */
	private int screenKeepCount = 0;
	/**
	 * Holds only the latest request's listener; a second request made before the response replaces
	 * the first.
	 */
	private PurchaseValidateListener validationListener;

	public void AchieveTask(int id, int count)
	{
	}

	public String[] GetStartupConfig()
	{
		return getResources().getStringArray(R.array.startup_config);
	}

	/**
	 * For example, zh_CN gives CHS, zh_TW or zh_HK give CHT, and any other language such as fr
	 * gives EN.
	 */
	public String GetLang()
	{
		Configuration config = getResources().getConfiguration();
		String lang = config.locale.getLanguage();
		if(lang.equals("zh"))
		{
			if(config.locale.getCountry().equals("CN"))
			{
				return "CHS";
			}
			else
			{
				return "CHT";
			}
		}
		else
		{
			return "EN";
		}
	}

	public String GetClassName()
	{
		return BaseActivity.class.getName();
	}

	public void InitTask(int[] taskId)
	{
	}

	public void Login()
	{
	}

	public void Logout()
	{
	}

	public boolean IsIabUsable()
	{
		return false;
	}

	public String GetIabPrice(String productId)
	{
		return "";
	}

	public String GetIabError()
	{
		return getResources().getString(R.string.iab_error);
	}

	public void Init(String eventName)
	{
		UnityPlayer.UnitySendMessage("GameManager", "OnInit", "");
	}

	public String GetUpdateURL()
	{
		return "";
	}

	public void Purchase(String eventName, String productId)
	{
	}

	public void OnValidatePurchase(int response)
	{
		Log.d("CYDBA", "OnValidatePurchase: " + response);
		validationListener.onValidated(response);
	}

	public void SetScreenKeep(final boolean flag)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The flag is added only when the count leaves zero and cleared only when it
				// returns to zero; true, true, false keeps the screen on until a second false. A
				// false at zero is ignored.
				if(flag)
				{
					if(screenKeepCount <= 0)
					{
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					screenKeepCount ++;
				}
				else if(screenKeepCount > 0)
				{
					screenKeepCount --;
					if(screenKeepCount <= 0)
					{
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			}
		});
	}

	protected void requestPurchaseValidation(String receipt, PurchaseValidateListener listener)
	{
		validationListener = listener;
		UnityPlayer.UnitySendMessage("GameManager", "ValidatePurchase", receipt);
	}
}
