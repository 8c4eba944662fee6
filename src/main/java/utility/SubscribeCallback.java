package utility;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scenari.Automa;
import scenari.Scenari;

/**
 * Paho MQTT callback that routes each incoming topic to a handler. Topics are rebuilt through
 * Scenari.getMqttTree on every message, and the first matching branch always returns.
 */
public class SubscribeCallback implements MqttCallback {
	private Scenari scenari;
	private String learnTrigger, attivaScenari;
	private Esecutore esec;
	private Automa automa;
	
	public SubscribeCallback(Scenari scenari, String learnTrigger, String attivaScenari, Esecutore esec, Automa automa) {
		this.scenari = scenari;
		this.learnTrigger = learnTrigger;
		this.attivaScenari = attivaScenari;
		this.esec = esec;
		this.automa = automa;
	}

	@Override
	public void connectionLost(Throwable cause) {
		System.out.println("connessione persa\t" + cause);
		Date date = new Date();
		// Measured from the moment the connection was lost. The loop retries Scenari.main until it
		// returns without throwing, for at most 600000 ms (10 minutes). There is no pause between
		// attempts.
		long timePassed = Math.abs(new Date().getTime()-date.getTime());
		
		//prova la reconnect finche non ritorna eccezioni oppure sono passati 10 min
		while(timePassed<600000){
			try {
				System.out.println("retrying...");
				Scenari.main(null);
				return; //funziona
			} catch (MqttException | JSONException | IOException e) {
				System.out.println("non sono riusciuto");
				timePassed = Math.abs(new Date().getTime()-date.getTime());
			}
		}
		System.out.println("fuori dal while");
		// Reached only once the 10-minute window has expired, so the process exits with status 1.
		if(timePassed >= 600000){
			System.out.println("Tentativo di riconnessione fallito");
			System.exit(1);
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		System.out.println("inviato");
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws MqttException, JSONException, IOException {
		System.out.println("new message: " + topic + "  " + message.toString());

		//a chiunque chiede lo stato, invia lo stato
		if(topic.equals("to/all")){
			System.out.println("invio lo stato dell'automa");
			sendRequested("from/"+Scenari.getMqttTree("scenari/description"), false);
			return;
		}
		//richiesta inviare la configurazione del sistema
		if(topic.equals("rpc/"+Scenari.getMqttTree("scenari"))){
			System.out.println("invio la mia configurazione");
			sendRequested("from/"+Scenari.getMqttTree("scenari"), true);
			return;
		}
		
		// Every later branch expects a JSON payload: a body that is not JSON is ignored.
		if(!Helper.checkJSON(message.toString().trim()))
			return;
		JSONObject info = new JSONObject(message.toString());
		
		
		//qualcuno, da qualche parte, ha modificato lo stato del trigger learn
		if(topic.equals("from/"+Scenari.getMqttTree("gpio/"+learnTrigger))){
			System.out.println("trigger per learn\t" + !automa.getAntifurto());
			// The learn trigger is ignored while antifurto is active, so the two modes never run
			// together.
			if(automa.getAntifurto())
				return;
			int event = info.getInt("event");
			// Only event value 1 is acted on. Any other value is dropped.
			if(event==1){
				handleEvent(event, learnTrigger);
			}
			return;
		}
		
		
		//qualcuno, da qualche parte, ha modificato lo stato del trigger antifurto
		if(topic.equals("from/"+Scenari.getMqttTree("gpio/"+attivaScenari))){
			System.out.println("trigger per antifurto\t" + !automa.getLearn());
			// Likewise, the antifurto trigger is ignored while learn is recording.
			if(automa.getLearn())
				return;
			int event = info.getInt("event");
			if(event==1){
				handleEvent(event, attivaScenari);
			}
			return;
		}
		
		
		//qualcuno, da qualche parte, ha modificato lo stato di un input
		if(topic.startsWith("from/"+Scenari.getMqttTree("gpio/IN"))){
			System.out.println("totalmente inutile per me!");
			return;
		}
		
		
		
		//qualcuno, da qualche parte, ha modificato lo stato di un output
		if(topic.startsWith("from/"+Scenari.getMqttTree("gpio/OUT"))){
			// This is a plain text check on the raw payload, so any body containing "event" passes
			// even if the key is nested.
			if(message.toString().contains("event")){
				System.out.println("se learn==true, salvo questo event!");
				System.out.println(automa.getLearn()+"\t"+info.toString());
			}
			//se learn sta registrando, salva questo event
			if(automa.getLearn() && message.toString().contains("event")){
				//se non e' ancora stato assegnato un nome a questa operazione, assegnane uno
				if(scenarioName==null)
					handleLearn(true);
				
				int eventValue = info.getInt("event");
				
				//toglie il prefisso del topic, lasciando solo il nome dell'output (es. OUT1)
				topic = topic.substring(("from/"+Scenari.getMqttTree("gpio/")).length());
				//salva questo evento nel DB
				handleLearnData(topic, eventValue);
				return;
			}
			
			return;
		}
		
		if(topic.startsWith("to/"+Scenari.getMqttTree("scenari"))){
			System.out.println("Cambio quale scenario e' attivo, se antifurto attivo");
			// A scenario change is only accepted while antifurto is active and the payload carries
			// both "event" and "nome".
			if(automa.getAntifurto() && message.toString().contains("event") && message.toString().contains("nome")){
				changeActiveScenario(info);
				return;
			}
			return;
		}
		
		System.out.println("Impossibile");
	}

	/*
	 * gestisce il messaggio arrivato dal trigger
	 */
	private void handleEvent(int event, String triggername) throws JSONException, MqttException {
		// This is a reference comparison, which works because callers pass the learnTrigger field
		// itself. Any other string maps to "antifurto".
		String trigger = (triggername==learnTrigger)? "learn" : "antifurto";
		
		String command = automa.findPossibleCommand(trigger); 
		
		//se ritorna null, non fare nulla
		if(command == null)
			return;
		
		System.out.println("handling event: " + trigger + "\t" + command);

		//aggiorna lo stato
		automa.setStato(new JSONObject().put(trigger,command).toString(), true);
		System.out.println("stato\t"+automa.getStato());
		
		
		if(Helper.compareText(trigger, "learn")){
			// For learn, command "on" opens a recording and anything else closes it.
			handleLearn(Helper.compareText(command, "on"));
		}
	}

	private String scenarioName = null;
	
	/*
	 * gestisce la modifica allo stato di learn (true => on, false => off)
	 */
	private void handleLearn(boolean on){
		// Sets the learn state locally only; nothing is published. The scenario file name is kept
		// across repeated "on" calls and cleared on "off".
		System.out.println("handleLearn "+on+" ; "+automa.getLearn());
		//aggiorna solo lo stato (LOCALMENTE)
		automa.setStato("{\"learn\":"+(on ? "\"on\"" : "\"off\"")+"}");
		
		System.out.println("\t"+automa.getLearn());
		//se learn e' ora ON
		if(automa.getLearn()){
			//se non c'e' ancora uno scenario (learn on+=off+learn on)
			if(scenarioName==null)
				scenarioName = "scenario-"+LocalDateTime.now().toString().replace(':', '-')+".json";
		}else{
			scenarioName = null;
		}
	
	}
	
	/*
	 * la funzione gestisce l'evento di learn, ovvero di scrittura su file-db del comando ricevuto
	 */
	private void handleLearnData(String gpio, int cmd) throws MqttException, IOException, JSONException{
		JSONObject data = new JSONObject();
		
		data.put("tempo", LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")));
		data.put("luce", gpio);
		data.put("cmd", cmd);
		
		// Each event is appended to the current scenario file in the folder the Esecutore plays.
		Helper.appendiFile(data, Scenari.RES_FOLDER+"db-scenari/"+scenarioName, false);
	}
	
	/*
	 * la funzione gestisce il cambio di scenario da attivare
	 */
	private void changeActiveScenario(JSONObject info) throws IOException, JSONException, MqttException{
		String res = esec.getUCS().requestToChange(info);
		System.out.println(res);
		
		//anche se e' null, scrivi sul topic, cosi gli altri (ANCHE LO STESSO CHE CAMBIA
		//			sapranno se e' stato scelto correttamente
		JSONObject send = new JSONObject();
		send.put("nome", res);
		scenari.sendMqttMessage("from/"+Scenari.getMqttTree("/scenari/attiva"), send.toString());
	}

	/*
	 * Funzione che invia lo stato dell'automa con le varie descrizioni.
	 * l'elenco e' decisamente troppo lungo e pesante e necessita di uno JSONSchema (forse)
	 * 
	 * 
	 * Il parametro true => invia l'oggetto con tutti i parametri (AUTOMA DA CUI POSSO SCARICARE I DATI)
	 * 			 false => invia solo lo stato della seriale, se ho i trigger on etc  (DEMOONE DA CUI POSSO CAMBIARE COSE)
	 */
	private void sendRequested(String topic, boolean all) throws MqttException, JSONException, IOException{
		JSONObject mex = new JSONObject();
		
		mex.put("stato", automa.getStato());
	
		if(all){
			mex.put("learn", automa.getLearn());
			
			boolean antifurto = automa.getAntifurto();
			mex.put("antifurto", antifurto);
			
			mex.put("learn-trigger", learnTrigger);
			mex.put("attiva-scenari", attivaScenari);
			
			//inserisci i vari nomi degli scenari salvati
			ArrayList<File> scenari = esec.getAllScenariAvailable();
			JSONArray jarray = new JSONArray();
			for(File file : scenari){
				JSONObject value = new JSONObject();
				
				System.out.println(esec.getScenarioNome(file));
				
				// il nome e' quello del file fino al primo '.'
				value.put("nome", esec.getScenarioNome(file).split("\\.")[0]);
				value.put("data", esec.getScenarioData(file));
				
				jarray.put(value);
			}
			mex.put("scenari-disponibili", jarray);
			
			//se antifurto e' attivo, indica quale scenario sta gestendo
			if(antifurto){
				//invia il nome dello scenario che sta attivo
				String app = esec.getScenarioAttivo();
				
				if(app!=null){
					JSONObject app_j = new JSONObject();
					System.out.println(app);
					app_j.put("nome", app.split("\\.")[0]);
					app_j.put("data", esec.getDataScenarioAttivo());
					
					mex.put("scenario-attivo", app_j);
				}
			}
			
		}
		
		scenari.sendMqttMessage(topic, mex.toString());
	}

}
