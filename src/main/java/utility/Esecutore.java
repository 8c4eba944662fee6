package utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

import scenari.Automa;
import scenari.Scenari;

public class Esecutore extends Thread {

	private final Automa automa;
	private final Scenari scenari;

	private final String DB_FOLDER = Scenari.RES_FOLDER + "db-scenari/";
	private File scenarioAttivo = null;
	private final ArrayList<File> filesRead = new ArrayList<File>();
	private boolean isDonePublishing = false;
	private int retryNum = 0;
	private int filesNum = 0;
	private ArrayList<File> allScenariFiles;
	private UserChangeSync ucs;
	private volatile boolean shouldFindNewScenario = true;
	
	private final String ESEC_CONF = Scenari.CONF_FOLDER + "esecutore.json";

	public Esecutore(Automa automa, Scenari scenari) throws IOException, JSONException {
		this.automa = automa;
		this.scenari = scenari;
		ucs = new UserChangeSync(this);

		setup();
	}
	
	// getter & setters
	public UserChangeSync getUCS() {
		return ucs;
	}

	// set scenarioAttivo with an existing input
	private void setup() throws IOException, JSONException {
		JSONObject jsonObject = new JSONObject(Helper.leggiFile(ESEC_CONF));
		// Leaves scenarioAttivo null when the saved name matches no file in the scenario folder.
		scenarioAttivo = getScenarioFile(jsonObject.getString("scenario-attivo"));
	}

	@Override
	public void run() {
		try {
			while (true) {
				if (!shouldFindNewScenario)
					continue;
				
				LocalTime t = LocalTime.now();
				
				BufferedReader reader = null;
				
				boolean unreadStatus = automa.unreadStatus;
				// While the antitheft state is active, no scenario is played; a fresh change is
				// consumed by the getter call here.
				if ((unreadStatus && automa.getAntifurto()) || (!unreadStatus && automa.getAntifurto() && isDonePublishing))
					continue;

				FileReader f = null;
				if (!ucs.getUserWantsToChange()) { // no user request
					// A random scenario is chosen only when none is active and the loop has not
					// been told to stop; stopped with none active, nothing is opened.
					if (scenarioAttivo == null && shouldFindNewScenario)
						// non c'è uno scenario attivo
						f = randomFileScenari();
					else if (scenarioAttivo != null)
						f = new FileReader(scenarioAttivo);
				} else {
					// è stato richiesto esplicitamente da esterno di cambiare il selectedFile
					try {
						// Blocks until the external change request is cleared.
						synchronized (ucs) {
							while (ucs.getUserWantsToChange())
								ucs.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					System.out.println(scenarioAttivo);
					if (scenarioAttivo != null)
						f = new FileReader(scenarioAttivo);
				}
				
				// check if the FileReader returned is legit
				if (f == null)
					continue;
				
				reader = new BufferedReader(f);
				String val = reader.readLine();

				// lettura delle singole righe del file
				// ignorare righe vuote
				while (val != null && val.isBlank())
					val = reader.readLine();

				LocalTime t2 = LocalTime.now();
				boolean published = false;
				// Stops when the file ends, when an external change is requested, or after
				// publishing finished with the last time reached.
				while (val != null && (!isDonePublishing || t.isBefore(t2)) && !ucs.getUserWantsToChange()) {
					t = LocalTime.now();
					JSONObject current = new JSONObject(val);
					// setta il tempo
					String[] tempo = current.getString("tempo").split("-"); // ritorna un array [HH, mm, ss]
					// A tempo field must be HH-mm-ss; for "18-30-00" the split gives three parts.
					if (tempo.length != 3) {
						// riga non valida, passa alla successiva non vuota
						val = reader.readLine();
						while (val != null && val.isBlank())
							val = reader.readLine();
						continue;
					}
					
					t2 = LocalTime.of(Integer.valueOf(tempo[0]), Integer.valueOf(tempo[1]), Integer.valueOf(tempo[2]));

					// data del preciso momento
					LocalTime now = LocalTime.now();
					// wait(..) richiede un input in millisec
					// 'timeDifference()' torna in sec la differenza tra le due ore
					// qualora 'tempo' sia già passato il cmd non viene inviato
					try {
						long waitMilliSec = Helper.timeDifference(now, t2) * 1000;
						// Lines whose time is already past are skipped, so starting mid-day plays
						// only the remaining commands.
						if (waitMilliSec > 0) {
							// waitMilliSec counts whole seconds, so every wait of a second or more is slept and
							// the command is neither sent early nor sent again on the next pass.
							if (waitMilliSec >= 1000) {
								System.out.println("will sleep for " + waitMilliSec / 1000);
								synchronized (this) {
									wait(waitMilliSec);
								}
							}

							published = true;
							String topic = current.getString("luce");
							String cmd = current.get("cmd").toString();
							// For luce "1" and cmd "on" this publishes {cmd:on} to
							// to/<tree>gpio/1.
							scenari.sendMqttMessage("to/" + Scenari.getMqttTree("gpio/" + topic),
									"{cmd:" + cmd + "}");
						}
					} catch (InterruptedException | MqttException e) {
						e.printStackTrace();
					}

					// reader.readLine() passa alla riga dopo
					val = reader.readLine();
					// nel caso fosse presente una riga vuota
					while (val != null && val.isBlank())
						val = reader.readLine();
					if (val == null)
						isDonePublishing = true;
				}

				// file stream closing
				reader.close();
				f.close();

				retryNum++;
				// The played file is dropped only if something was published and not every file
				// has yet been tried; otherwise it is replayed on the next pass.
				isDonePublishing = published && retryNum < filesNum;
				scenarioAttivo = isDonePublishing ? null : scenarioAttivo;
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
	}

	// legge i filesAvailable della cartella '../res/db-scenari/' che rispettino il formato .json
	synchronized void updateAvailableScenari() throws IOException {
		File path = new File(DB_FOLDER);
		// passa i file presenti in 'path' in un array di file singoli
		ArrayList<File> files = new ArrayList<File>(Arrays.asList(path.listFiles()));
		ArrayList<File> filesAvaJson = new ArrayList<File>();
		for (File f : files) {
			if (f.toString().endsWith(".json"))
				filesAvaJson.add(f);
		}

		allScenariFiles = filesAvaJson;
	}

	// seleziona randomicamente un file '.json' da scenari e lo apre
	private synchronized FileReader randomFileScenari() throws IOException, JSONException {
		updateAvailableScenari();
		
		filesNum = allScenariFiles.size();
		// With no scenario files the caller gets null and tries again on its next loop.
		if (filesNum == 0)
			return null;
		else if (filesNum == 1) { // controlla se c'è un solo file che rispetti la condizione 
			File file = allScenariFiles.get(0); // prende il file da quell'indice
			setScenarioAttivo(file);
			
			return new FileReader(file);
		}

		File file = null;
		// continua a randomizzare un file e controllare se è stato già aperto
		int count = -1;
		// Draws at most filesNum + 1 times; if each draw hits an already played file, null is
		// returned.
		do {
			file = allScenariFiles.get((int) (Math.random() * filesNum));
			
			count++;
			if (count > filesNum)
				return null; // no files editabili
		} while (file == null || filesRead.contains(file));

		setScenarioAttivo(file);
		return new FileReader(file);
	}

	// imposta lo scenario-attivo letto sull'apposito campo del json database, specificato da ESEC_CONF
	synchronized void setScenarioAttivo(File scenarioAttivo) throws IOException, JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("scenario-attivo", getScenarioNome(scenarioAttivo));
		// The name is saved before the field is updated, so the chosen scenario is restored on the
		// next start.
		Helper.scriviFile(jsonObject.toString(), ESEC_CONF);
		
		this.scenarioAttivo = scenarioAttivo;
		// Played files are remembered for the whole run, so random selection avoids repeating
		// them.
		filesRead.add(scenarioAttivo);
	}
	
	// ritorna il nome dello scenario attivo in esecuzione, o ritorna null
	public String getScenarioAttivo() {
		// Reports null once publishing has finished, even though the file field may still be set.
		return (isDonePublishing || scenarioAttivo == null) ? null : getScenarioNome(scenarioAttivo);
	}

	// ritorna la data in formato 'dd-MM-aaaa', leggendo da getScenarioAttivo()
	public String getDataScenarioAttivo() {
		return getScenarioData(getScenarioAttivo());
	}

	// ritorna la data 'dd-MM-aaaa' contenuta nel NomeScenario
	public String getScenarioData(String scenarioName) {
		if (scenarioName == null)
			return null;
		// 'scenario-xx-xx-aaaa.json'.length() = 24
		// "scenario-xx-xx-aaaa".length() = 19
		return scenarioName.substring(9, 19);
	}

	// ritorna il nome del file di uno scenario/file ricevuto in input
	public String getScenarioNome(File file) {
		if (file == null)
			return "";

		// Splits on '/' only, so the name is the text after the last forward slash.
		String[] val = file.toString().split("/");
		return val[val.length - 1];
	}

	// ritorna la data 'dd-MM-aaaa' contenuta nel File scenario
	public String getScenarioData(File scenario) {
		return getScenarioData(getScenarioNome(scenario));
	}

	// ritorna tutti gli scenari sottoscrivibili
	public ArrayList<File> getAllScenariAvailable() throws IOException {
		updateAvailableScenari();
		return allScenariFiles;
	}

	// condizione del thread
	void setLoopCondition(boolean shouldRun) {
		this.shouldFindNewScenario = shouldRun;
	}

	// ritorna il primo file il cui percorso contiene la stringa data
	File getScenarioFile(String scenarioNome) throws IOException {
		File f = null;
		if (allScenariFiles==null)
			updateAvailableScenari();
		for (File n : allScenariFiles) {
			// controlla se trova lo scenario nome in 'path'
			if (n.toString().contains(scenarioNome)) {
				f = n;
				break;
			}
		}

		return f;
	}
}
