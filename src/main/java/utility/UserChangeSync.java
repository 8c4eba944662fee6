package utility;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates user-requested scenario changes with Esecutore's loop. All state changes happen
 * under this object's monitor.
 */
public class UserChangeSync {
	private boolean userWantsToChange;
	private Esecutore esec;

	public UserChangeSync(Esecutore esec){
		userWantsToChange = false;
		this.esec = esec;
	}
	
	public synchronized boolean getUserWantsToChange(){
		return this.userWantsToChange;
	}
	
	//ritorna null in caso in cui si verifica un problema durane l'assegnamento del nuovo scenario
	public synchronized String requestToChange(JSONObject info) throws IOException, JSONException{
		// Waiters on this monitor see the flag as true until the request finishes. Every exit path
		// resets it and calls notifyAll, also when an exception is thrown.
		userWantsToChange = true;
		try {
		
			//sta tornando al loop. Per farlo capire al loop, deve setLoopChange
			esec.setLoopCondition(true);
		
			//aggiorna la lista degli scenari disponibili
			esec.updateAvailableScenari();
		
			String name = info.getString("nome");
			File nuovo_scenario = esec.getScenarioFile(name);
		
			//LO SCENARIO NON ESISTE
			if(nuovo_scenario == null){
				return null;
			}
			//se lo scenario esiste
			else{
				String attivo = esec.getScenarioAttivo();
				String nome_nuovo = esec.getScenarioNome(nuovo_scenario);
			
				//LO SCENARIO E' GIA' ATTIVO, DEVI FERMARE L'AUTOMA
				if(attivo!=null && attivo.equals(nome_nuovo)){
					esec.setLoopCondition(false);
					esec.setScenarioAttivo(null);
				}
				//LO SCENARIO ESISTE, SETTALO ATTIVO
				else{
					esec.setScenarioAttivo(nuovo_scenario);
				}
			
				return nome_nuovo;
			}
		} finally {
			//e' finito di rispondere a chi voleva fare il cambio
			userWantsToChange = false;
			notifyAll();
		}
	}
	
}
