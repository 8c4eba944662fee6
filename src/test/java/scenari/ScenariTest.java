/*
 * Setup runs in a fixed order: it writes a quiet active scenario, starts the broker, launches the
 * service and then connects the client. Every message on the subscribed filters goes into a
 * per-topic blocking queue. chiedi clears the reply queue before publishing, so it reads the
 * answer to that request and not an earlier one. Tests drive the automaton with GPIO events on the
 * learn and antifurto inputs and read the state back with the to/all query. Tests that enter state
 * 2 return to 0 in a finally block.
 */
package scenari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import utility.Esecutore;
import utility.Helper;
import utility.UserChangeSync;

/*
 * Un solo servizio per JVM (Scenari ha stato statico), avviato da Scenari.main contro un broker
 * Moquette; un client Paho fa la parte del servizio GPIO e del front end.
 * Ogni test lascia l'automa a 0.
 */
public class ScenariTest {
	private static final String ALBERO = "casa/piano/";
	/**
	 * The configuration reports these inputs as learn-trigger and attiva-scenari, as
	 * configurazioneConScenari asserts.
	 */
	private static final String LEARN = "IN1", ANTIFURTO = "IN2";
	/**
	 * Scenario-change requests go to CAMBIO, and the service answers on ATTIVA with {"nome":...}
	 * or with {} for an unknown name.
	 */
	private static final String CAMBIO = "to/" + ALBERO + "scenari", ATTIVA = "from/" + ALBERO + "scenari/attiva";
	/**
	 * registrazioneLearn compares this directory's listings taken before and after recording to
	 * find the new scenario file.
	 */
	private static final String DB = Scenari.RES_FOLDER + "db-scenari/";

	private static Server broker;
	private static MqttClient client;
	/**
	 * Paho callbacks add to these queues on the client's thread while the test thread polls them,
	 * hence the concurrent map and the blocking queues.
	 */
	private static final Map<String, BlockingQueue<String>> ricevuti = new ConcurrentHashMap<>();

	@BeforeClass
	public static void avvia() throws Exception {
		// The scenario files must be in place before Scenari.main reads them, and the broker must
		// be up before the service connects.
		scenarioQuieto();
		avviaBroker();
		Scenari.main(null);
		connettiClient();
	}

	// lo scenario attivo all'avvio non ha righe future, cosi' l'Esecutore non resta in attesa
	private static void scenarioQuieto() throws IOException {
		scriviScenario("scenario-2026-08-01T00-00-00.json", "{\"tempo\":\"00-00-00\",\"luce\":\"OUT9\",\"cmd\":\"off\"}");
		Helper.scriviFile("{\"scenario-attivo\":\"scenario-2026-08-01T00-00-00.json\"}", Scenari.CONF_FOLDER + "esecutore.json");
	}

	private static void avviaBroker() throws IOException {
		Properties props = new Properties();
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", "1883");
		props.setProperty("allow_anonymous", "true");
		props.setProperty("persistence_enabled", "false");
		broker = new Server();
		broker.startServer(new MemoryConfig(props));
	}

	private static void connettiClient() throws MqttException {
		// nanoTime makes each client ID differ from the previous one, which riconnessione relies
		// on when it connects again.
		client = new MqttClient("tcp://127.0.0.1:1883", "test-" + System.nanoTime(), new MemoryPersistence());
		client.connect();
		// from/# catches every reply from the service and also the client's own GPIO events, while
		// the gpio filter catches the commands the service sends to outputs.
		for (String filtro : new String[] { "from/#", "to/" + ALBERO + "gpio/#" })
			client.subscribe(filtro, (topic, messaggio) -> coda(topic).add(messaggio.toString()));
	}

	private static BlockingQueue<String> coda(String topic) {
		return ricevuti.computeIfAbsent(topic, t -> new LinkedBlockingQueue<>());
	}

	// pubblica e attende il prossimo messaggio sul topic della risposta (null dopo 10 s)
	private static String chiedi(String topic, String messaggio, String risposta) throws Exception {
		coda(risposta).clear();
		client.publish(topic, messaggio.getBytes(), 1, false);
		// poll gives null after 10 s, so a missing reply fails the assertion instead of hanging
		// the test.
		return coda(risposta).poll(10, TimeUnit.SECONDS);
	}

	private static int stato() throws Exception {
		// The description reply is a JSON object such as {"stato":0}, and getInt extracts the
		// automaton state from it.
		return new JSONObject(chiedi("to/all", "?", "from/" + ALBERO + "scenari/description")).getInt("stato");
	}

	private static JSONObject configurazione() throws Exception {
		// A "?" on the rpc topic makes the service publish its configuration JSON on
		// from/casa/piano/scenari.
		return new JSONObject(chiedi("rpc/" + ALBERO + "scenari", "?", "from/" + ALBERO + "scenari"));
	}

	private static void evento(String gpio, int event) throws MqttException {
		// For example, evento("IN1", 1) publishes {"event":1} on from/casa/piano/gpio/IN1.
		client.publish("from/" + ALBERO + "gpio/" + gpio, ("{\"event\":" + event + "}").getBytes(), 1, false);
	}

	// preme un trigger e controlla lo stato che ne risulta
	private static void commuta(String trigger, int atteso) throws Exception {
		evento(trigger, 1);
		assertEquals(atteso, stato());
	}

	private static String scriviScenario(String nome, String... righe) throws IOException {
		Helper.scriviFile(String.join("\n", righe), DB + nome);
		return nome;
	}

	// una riga di scenario da eseguire tra 'secondi' secondi
	private static String riga(int secondi, String luce, Object cmd) {
		// If the current time is 20:15:07 and secondi is 4, tempo is "20-15-11". LocalTime wraps
		// past midnight to 00-xx-xx.
		String tempo = LocalTime.now().plusSeconds(secondi).format(DateTimeFormatter.ofPattern("HH-mm-ss"));
		return new JSONObject().put("tempo", tempo).put("luce", luce).put("cmd", cmd).toString();
	}

	private static String richiesta(String nome) {
		return new JSONObject().put("event", 1).put("nome", nome).toString();
	}

	@Test
	public void statoSuToAll() throws Exception {
		assertEquals("{\"stato\":0}", chiedi("to/all", "?", "from/" + ALBERO + "scenari/description"));
	}

	@Test
	public void configurazioneConScenari() throws Exception {
		scriviScenario("scenario-01-08-2026.json", riga(0, "OUT1", "on"));
		JSONObject conf = configurazione();
		assertEquals(LEARN, conf.getString("learn-trigger"));
		assertEquals(ANTIFURTO, conf.getString("attiva-scenari"));
		assertFalse(conf.getBoolean("antifurto"));
		List<Object> disponibili = conf.getJSONArray("scenari-disponibili").toList();
		// Available scenarios are listed by file name without .json. The data field holds the date
		// part of each name as it is written.
		assertTrue(disponibili.contains(Map.of("nome", "scenario-2026-08-01T20-00-00", "data", "2026-08-01")));
		assertTrue(disponibili.contains(Map.of("nome", "scenario-01-08-2026", "data", "01-08-2026")));
	}

	@Test
	public void triggerLearn() throws Exception {
		// A learn press moves 0 to 1. A learn event 0 and a press on IN5 leave the state
		// unchanged, antifurto is ignored while learning, and a second learn press returns to 0.
		commuta(LEARN, 1);
		evento(LEARN, 0);
		evento("IN5", 1);
		commuta(ANTIFURTO, 1);
		commuta(LEARN, 0);
	}

	@Test
	public void triggerAntifurto() throws Exception {
		// antifurto moves 0 to 2. learn is ignored in state 2, and a second antifurto press
		// returns to 0.
		commuta(ANTIFURTO, 2);
		commuta(LEARN, 2);
		commuta(ANTIFURTO, 0);
	}

	@Test
	public void registrazioneLearn() throws Exception {
		List<String> prima = Arrays.asList(new File(DB).list());
		commuta(LEARN, 1);
		evento("OUT1", 1);
		evento("OUT12", 0);
		commuta(LEARN, 0);

		List<String> nuovi = new ArrayList<>(Arrays.asList(new File(DB).list()));
		nuovi.removeAll(prima);
		assertEquals(1, nuovi.size());
		// Splitting on one or more newlines skips blank lines. Each row records the output and the
		// event value as cmd, so OUT1 is recorded with 1.
		String[] righe = Helper.leggiFile(DB + nuovi.get(0)).split("\n+");
		assertEquals("OUT1", new JSONObject(righe[0]).getString("luce"));
		assertEquals(1, new JSONObject(righe[0]).getInt("cmd"));
		assertEquals("OUT12", new JSONObject(righe[1]).getString("luce"));
		// The recorded file's name without its extension must appear among the available
		// scenarios.
		assertTrue(configurazione().getJSONArray("scenari-disponibili").toString().contains(nuovi.get(0).split("\\.")[0]));
	}

	@Test
	public void cambioScenarioSconosciuto() throws Exception {
		// una richiesta senza nome non lascia il cambio in sospeso
		Automa automa = new Automa();
		// A separate Automa and Esecutore are built outside the running service only to obtain a
		// UserChangeSync.
		UserChangeSync ucs = new Esecutore(automa, new Scenari(automa)).getUCS();
		try {
			// A request without nome may throw, and the exception is swallowed so the assertion
			// can check that the change flag was not left set.
			ucs.requestToChange(new JSONObject("{\"event\":1}"));
		} catch (JSONException e) {
		}
		assertFalse(ucs.getUserWantsToChange());
		commuta(ANTIFURTO, 2);
		try {
			assertEquals("{}", chiedi(CAMBIO, richiesta("sconosciuto"), ATTIVA));
		} finally {
			commuta(ANTIFURTO, 0);
		}
	}

	@Test
	public void riproduzione() throws Exception {
		// Sleeping to the next second boundary places the rows at +4 s and +5 s in distinct
		// seconds, well away from rounding.
		Thread.sleep(1000 - LocalTime.now().getNano() / 1000000); // all'inizio di un secondo
		// righe a 1 s l'una dall'altra: la seconda va attesa, non inviata subito e ripetuta
		String nome = scriviScenario("scenario-2026-08-02T10-00-00.json", riga(4, "OUT7", "on"), riga(5, "OUT7", 0));
		BlockingQueue<String> uscita = coda("to/" + ALBERO + "gpio/OUT7");
		uscita.clear();
		commuta(ANTIFURTO, 2);
		try {
			assertEquals("{\"nome\":\"" + nome + "\"}", chiedi(CAMBIO, richiesta(nome), ATTIVA));
			// Outputs arrive as {cmd:on} and {cmd:0}, with neither the key nor the value quoted.
			assertEquals("{cmd:on}", uscita.poll(10, TimeUnit.SECONDS));
			assertEquals("{cmd:0}", uscita.poll(10, TimeUnit.SECONDS));
			// No third message within 2 s shows that the second row was played once and not sent
			// again.
			assertNull(uscita.poll(2, TimeUnit.SECONDS));
		} finally {
			commuta(ANTIFURTO, 0);
		}
	}

	@Test
	public void fermaERiprendi() throws Exception {
		String fermo = scriviScenario("scenario-2026-08-03T10-00-00.json", "{\"tempo\":\"00-00-00\",\"luce\":\"OUT8\",\"cmd\":\"on\"}");
		BlockingQueue<String> uscita = coda("to/" + ALBERO + "gpio/OUT8");
		uscita.clear();
		commuta(ANTIFURTO, 2);
		try {
			assertEquals("{\"nome\":\"" + fermo + "\"}", chiedi(CAMBIO, richiesta(fermo), ATTIVA));
			// nominare lo scenario attivo lo ferma
			assertEquals("{\"nome\":\"" + fermo + "\"}", chiedi(CAMBIO, richiesta(fermo), ATTIVA));
			// After the stop, the configuration no longer contains scenario-attivo.
			assertFalse(configurazione().has("scenario-attivo"));
			Thread.sleep(1000); // il ciclo fermo gira quanto basta perche' la JIT lo compili
			String nuovo = scriviScenario("scenario-2026-08-04T10-00-00.json", riga(4, "OUT8", "on"));
			// A scenario started after the stop must still run, and its row at +4 s must reach
			// OUT8.
			assertEquals("{\"nome\":\"" + nuovo + "\"}", chiedi(CAMBIO, richiesta(nuovo), ATTIVA));
			assertEquals("{cmd:on}", uscita.poll(10, TimeUnit.SECONDS));
		} finally {
			commuta(ANTIFURTO, 0);
		}
	}

	@Test
	public void ripristinoStato() throws Exception {
		commuta(ANTIFURTO, 2);
		try {
			// A fresh Automa reads state 2 from the file, which shows the service saved the state
			// change.
			assertEquals(2, new Automa().getStato());
		} finally {
			commuta(ANTIFURTO, 0);
		}
	}

	@Test
	public void riconnessione() throws Exception {
		// il servizio riparte dai file: nessuno scenario in attesa di righe future
		scenarioQuieto();
		// The service must reconnect to the new broker by itself. Up to three queries of 10 s each
		// give it time to do so.
		broker.stopServer();
		avviaBroker();
		connettiClient();
		String risposta = null;
		for (int i = 0; i < 3 && risposta == null; i++)
			risposta = chiedi("to/all", "?", "from/" + ALBERO + "scenari/description");
		assertEquals("{\"stato\":0}", risposta);
	}
}
