// Stands in for a web browser's applet support: opens the applets of a page in one window.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer
{
	public static void main(String[] args) throws Exception {
		open(args[0]);
	}

	public static Vector<Applet> open(String page) throws Exception {
		File file = new File(page);
		URL base = file.toURI().toURL();
		Vector<Applet> applets = new Vector<>();
		AppletContext context = new AppletContext() {
			// Always null here, while a real AppletContext returns the applet of the page with
			// that name.
			public AudioClip getAudioClip(URL url) { return null; }
			public Image getImage(URL url) { return null; }
			public Applet getApplet(String name) { return null; }
			public Enumeration<Applet> getApplets() { return applets.elements(); }
			public void showDocument(URL url) { }
			public void showDocument(URL url, String target) { }
			public void showStatus(String status) { }
			public void setStream(String key, InputStream stream) { }
			public InputStream getStream(String key) { return null; }
			public Iterator<String> getStreamKeys() { return null; }
		};
		Frame frame = new Frame(page);
		frame.setLayout(new FlowLayout());
		Matcher tag = Pattern.compile("(?is)<applet(.*?)>(.*?)</applet>").matcher(Files.readString(file.toPath()));
		while(tag.find()){
			Map<String, String> attributes = attributes(tag.group(1)), parameters = new HashMap<>();
			Matcher param = Pattern.compile("(?is)<param(.*?)>").matcher(tag.group(2));
			while(param.find()){
				Map<String, String> p = attributes(param.group(1));
				parameters.put(p.get("name"), p.get("value"));
			}
			Applet applet = (Applet) Class.forName(attributes.get("code").replaceFirst("\\.class$", "")).getDeclaredConstructor().newInstance();
			applet.setStub(new AppletStub() {
				// Always true here, while a real applet is active only from just before start
				// until just before stop.
				public boolean isActive() { return true; }
				public URL getDocumentBase() { return base; }
				public URL getCodeBase() { return base; }
				public String getParameter(String name) { return parameters.get(name); }
				public AppletContext getAppletContext() { return context; }
				// Ignored here, while a real viewer resizes the applet to the asked size.
				public void appletResize(int width, int height) { }
			});
			applet.setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height"))));
			frame.add(applet);
			applets.add(applet);
		}
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				for(Applet applet : applets){
					applet.stop();
					applet.destroy();
				}
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		for(Applet applet : applets)
			applet.init();
		for(Applet applet : applets)
			applet.start();
		return applets;
	}

	private static Map<String, String> attributes(String tag){
		Map<String, String> attributes = new HashMap<>();
		Matcher attribute = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"").matcher(tag);
		while(attribute.find())
			attributes.put(attribute.group(1), attribute.group(2));
		return attributes;
	}
}
