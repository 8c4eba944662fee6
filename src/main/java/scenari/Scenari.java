/*
 * Starts the scenario service and connects it to MQTT. main builds Automa, Scenari and Esecutore
 * in that order, then connects the client and starts the executor thread. The constructor reads
 * conf.json for the broker URL and topic prefix, reads zona.json for the learn-trigger and
 * attiva-scenari values, and builds the subscription list. startClient installs SubscribeCallback,
 * connects and subscribes to each topic. mqttTree and topicsSub are static, so they are shared by
 * every instance.
 */
package scenari;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import utility.Esecutore;
import utility.Helper;
import utility.SubscribeCallback;

public class Scenari {
	
	private static String brokerUrl;
	private String mqttDomain; // legge il dominio da conf.json
	private String mqttSubdomain;
	private static String mqttTree;
	private String learnTrigger;
	private String attivaScenari;
	
	public MqttClient mqttClient;
	private String clientId = Long.toString(new Date().getTime()) + "-scenari";
	private static ArrayList<String> topicsSub;
	
	private Automa automa;
	
	public final static String RES_FOLDER = "../res/";
	public final static String CONF_FOLDER = RES_FOLDER + "CONF/";
	private final String FILE_CONF = CONF_FOLDER + "conf.json";
	private final String FILE_ZONA = CONF_FOLDER + "zona.json";
	
	public Scenari(Automa automa) throws JSONException, IOException, MqttException {
		this.automa = automa;
		
		JSONObject jsonObject = new JSONObject(Helper.leggiFile(FILE_CONF));
		brokerUrl = jsonObject.getString("protocol") + "://"
				+ jsonObject.getString("broker") + ":" + jsonObject.getInt("port");
		mqttDomain = jsonObject.getString("mqttDomain");
		mqttSubdomain = jsonObject.getString("mqttSubdomain");
		// Must run before the getMqttTree calls below, or the topics would start with "null".
		makeMqttTree();
		
		topicsSub = new ArrayList<String>();
		topicsSub.add("to/all");
		topicsSub.add("rpc/" + Scenari.getMqttTree("scenari"));
		
		jsonObject = new JSONObject(Helper.leggiFile(FILE_ZONA));
		
		learnTrigger = jsonObject.getString("learn-trigger");
		attivaScenari = jsonObject.getString("attiva-scenari");
		
		topicsSub.add("from/" + Scenari.getMqttTree("gpio/#"));
		topicsSub.add("to/" + Scenari.getMqttTree("scenari"));

		mqttClient = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
	}
	
	public void startClient(Esecutore esecutore) throws MqttException {
		MqttConnectOptions con = new MqttConnectOptions();
		con.setUserName("<MQTT_USER>");
		con.setPassword("<MQTT_PASSWORD>".toCharArray());
		// A persistent session lets the broker keep subscriptions for this client id across
		// reconnects.
		con.setCleanSession(false);

		// The callback is set before connect so that no message arrives without a handler.
		mqttClient.setCallback(new SubscribeCallback(this, learnTrigger, attivaScenari, esecutore, automa));
		
		// connessione al broker
		mqttClient.connect(con);

		for (String top : topicsSub)
			mqttClient.subscribe(top);
	}

	// pubblica il messaggio sul topic ricevuto
	public void sendMqttMessage(String topic, String message) throws MqttException {
		mqttClient.getTopic(topic).publish(new MqttMessage(message.getBytes()));
	}
	
	// facilita la costruzione del MqttTree
	private void makeMqttTree() {
		// The first instance fixes the prefix; later instances reuse it even if their conf
		// differs.
		if (mqttTree != null)
			return;
		
		mqttTree = mqttDomain + "/" + mqttSubdomain + "/";
	}

	// appende MqttTree al topic ricevuto
	public static String getMqttTree(String topic) {
		// Strips one leading slash, e.g. "/gpio/#" becomes "domain/sub/gpio/#".
		return mqttTree + (topic.startsWith("/") ? topic.substring(1) : topic);
	}
	
	public static void main(String[] args) throws JSONException, IOException, MqttException {
		System.out.println("started");
		startSystem();
	}

	private static void startSystem() throws JSONException, IOException, MqttException {
		Automa automa = new Automa();
		Scenari scenari = new Scenari(automa);
		// Esecutore needs both automa and scenari, and startClient needs esecutore, which fixes
		// this order.
		Esecutore esecutore = new Esecutore(automa, scenari);
		scenari.startClient(esecutore);
		esecutore.start();
	}
}
