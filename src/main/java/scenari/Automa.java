/*
 * Tracks the plant's mode as a small state machine with three states: 0 for nothing active, 1 for
 * learn and 2 for antifurto. The starting state comes from the "stato-attuale" key of
 * scenari.json. setStato parses a single-pair JSON command such as {"learn":"on"} and only moves
 * between 0 and one of the other states, never directly from 1 to 2. Each change goes through
 * setCollaterals, which updates stato and both flags together, raises unreadStatus and can persist
 * the state. The getters clear unreadStatus, so a poller can tell whether the state changed since
 * its last read.
 */
package scenari;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utility.Helper;

//Automa a stati finiti dell'impianto
public class Automa {

	private int stato; // 0 = nulla d'attivo, 1 = learn, 2 = antifurto
	private final JSONObject jsonObject;
	private boolean learn;
	private boolean antifurto;
	private final String DATABASE_PATH = Scenari.RES_FOLDER + "scenari.json";
	public boolean unreadStatus = false; // in read, setCollaterals() = true ...successivamente getStato() = false

	public Automa() throws JSONException, IOException {
		jsonObject = new JSONObject(Helper.leggiFile(DATABASE_PATH));
		setCollaterals(jsonObject.getInt("stato-attuale"));
	}
	
	//setters

	public synchronized void setStato(String stato) {
		setStato(stato, false);
	}
	
	//setta lo stato dalla variabile passata
	public synchronized void setStato(String stato, boolean writeDB) {
		// Rejects null, non-JSON text, and strings that lack a learn or antifurto key or an "on"
		// or "off" value; anything rejected leaves the state unchanged.
		if (stato == null || !Helper.checkJSON(stato) || (!stato.contains("\"learn\":") && !stato.contains("\"antifurto\":"))
				|| (!stato.contains(":\"on\"") && !stato.contains(":\"off\"")))
			return;
		// For {"learn":"on"} the split gives {"learn" and "on"}, so the quote splits yield id
		// "learn" and val "on".
		String[] parts = stato.split(":");
		String id = parts[0].split("\"", 3)[1];
		String val = parts[1].split("\"", 3)[1]; // estrae il valore 'on' / 'off'

		if (Helper.compareText(id, "learn")) {
			// A command only applies from its matching state, so {"learn":"on"} while stato is 2
			// is ignored.
			if (Helper.compareText(val, "on") && this.stato == 0)
				setCollaterals(1, writeDB); // stato correlato ad 'learn'
			else if (Helper.compareText(val, "off") && this.stato == 1)
				setCollaterals(0, writeDB); // stato correlato ad 'off'
		} else if (Helper.compareText(id, "antifurto")) {
			if (Helper.compareText(val, "on") && this.stato == 0)
				setCollaterals(2, writeDB); // stato correlato ad 'antifurto'
			else if (Helper.compareText(val, "off") && this.stato == 2)
				setCollaterals(0, writeDB); // stato correlato ad 'off'
		}
	}

	public String findPossibleCommand(String id) throws JSONException {
		// id dovrà essere 'learn' o 'antifurto'
		boolean isLearn = Helper.compareText(id, "learn");
		if (!isLearn && !Helper.compareText(id, "antifurto"))
			return null;

		// Keys whose value is not an array, such as the integer "stato-attuale", throw in
		// getJSONArray and are skipped by the catch below.
		for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();) {
			String key = iterator.next();
			try {
				JSONArray jsonArray = jsonObject.getJSONArray(key);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject j = jsonArray.getJSONObject(i);
					int stato = j.getInt("stato");

					if (stato == this.stato) {
						// trovati i figli da eseguire, che saranno
						// non uguale all'attuale
						if (isLearn) { // learn
							int a = j.getInt("learn-off");
							// Returns the first of off/on whose target differs from the current
							// state; with stato 0, learn-off 0 and learn-on 1, the result is "on".
							if (a != stato)
								return "off";

							a = j.getInt("learn-on");
							if (a != stato)
								return "on";
						} else {
							int a = j.getInt("antifurto-off");
							if (a != stato)
								return "off";

							a = j.getInt("antifurto-on");
							if (a != stato)
								return "on";
						}
					}
				}
			} catch (JSONException e) {
				// non è una keys con uno stato
				if (!e.getMessage().contains("stato-attuale"))
					System.out.println(e.getMessage());
			}
		}

		return null;

	}

	private synchronized void setCollaterals(int s) {
		setCollaterals(s, false);
	}

	private synchronized void setCollaterals(int s, boolean writeDB) {
		// An unknown s leaves stato and the flags as they were, yet still raises unreadStatus and
		// may write the file.
		switch (s) {
		case 0: // end
			stato = 0;
			learn = false;
			antifurto = false;
			break;
		case 1: // 'learn'
			stato = 1;
			learn = true;
			antifurto = false;
			break;
		case 2: // antifurto
			stato = 2;
			learn = false;
			antifurto = true;
			break;
		default: // stato sconosciuto, nessun cambiamento
			break;
		}
		
		unreadStatus = true;
		if(writeDB)
			writeStatoOnDatabase();
	}

	private synchronized void writeStatoOnDatabase() {
		try {
			// Updates the object loaded at construction, so the file keeps its other keys when
			// rewritten.
			jsonObject.put("stato-attuale", stato);
			Helper.scriviFile(jsonObject, DATABASE_PATH);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//getters

	public synchronized int getStato() {
		unreadStatus = false;
		return stato;
	}

	public synchronized boolean getLearn() {
		unreadStatus = false;
		return learn;
	}

	public synchronized boolean getAntifurto() {
		unreadStatus = false;
		return antifurto;
	}
}
