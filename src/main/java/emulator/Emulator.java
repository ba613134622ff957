/*
 * Serves as the application that supplies the engine's manager and settings and answers native
 * calls matched by the hash of their name. getAdaManager writes the Quality and OS settings before
 * building GameApp, and invokeFunction fills the Variant result for recognised hashes and returns
 * false for any other.
 */
package emulator;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaManager;

import engine.Settings;
import engine.detail.Variant;

import extend.DataStore;

import game.GameApp;

import java.util.UUID;

public class Emulator extends AdaApplication {
	/**
	 * When selectData reports false, a random UUID is saved under id and returned; otherwise the
	 * store is loaded and the saved id is returned. Any exception gives an empty string.
	 */
	public String getUniqueId() {
		try {
			if (!DataStore.selectData("unqueid")) {
				String id = UUID.randomUUID().toString();
				DataStore.putValue("id", new Variant(id));
				DataStore.saveData();

				return id;
			}

			DataStore.loadData();
			return DataStore.getValue("id").getString();
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public AdaManager getAdaManager(AdaContext context) {
		Settings.putInt("Quality", 2);
		Settings.putInt("OS", 0);
		return new GameApp(this, context);
	}

	@Override
	public void initMoudle() {
		Settings.putInt("Agent", 500);
		Settings.putInt("Channel", 1);
	}

	// Native function calls, dispatched by the hash code of the function name
	@Override
	public boolean invokeFunction(String name, Object params, Object returnValue) {
		Variant ret = (Variant) returnValue;

		switch (name.hashCode()) {
		case 44414001:
			ret.setNumber(999);
			break;
		case 1958493066:
			ret.setString("00-00-00-00-00-00");
			return true;
		case 491580797:
			ret.setString(getUniqueId());
			return true;
		case 472058909:
			ret.setString("00000000-0000-0000-0000-000000000000");
			return true;
		case -1257113030:
		case -1626702538:
			ret.setNumber(2);
			return true;
		case -542156326:
			ret.assign(null);
			return true;
		case -65120089:
			break;
		case -849777381:
			ret.setString("");
			return true;
		default:
			return false;
		}

		return true;
	}
}
