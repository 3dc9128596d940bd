// Stands in for the X3D browser applet: reads the world's nodes, shows them as text and hands its events on; renders no 3D.
package x3d;

import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Browser extends Applet
{
	private final List<Node> nodes = new ArrayList<>(), viewpoints = new ArrayList<>();
	private Node[] world;
	private int bound;
	private final List<EventObserver> awtObservers = new CopyOnWriteArrayList<>(), browserObservers = new CopyOnWriteArrayList<>();
	private final Timer frames = new Timer(40, e -> {
		repaint();
		for(EventObserver observer : browserObservers)
			observer.onEvent(7, null, null);
	});

	public void init(){
		try {
			String url = new URL(getDocumentBase(), getParameter("world")).toString();
			world = read((Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url).getElementsByTagName("Scene").item(0));
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Node[] read(Element parent){
		List<Node> children = new ArrayList<>();
		NodeList list = parent.getChildNodes();
		for(int i = 0; i < list.getLength(); i++)
			if(list.item(i) instanceof Element){
				Node node = new Node((Element) list.item(i));
				nodes.add(node);
				children.add(node);
				if(node.getType().equals("Viewpoint"))
					viewpoints.add(node);
				read((Element) list.item(i));
			}
		return children.toArray(new Node[0]);
	}

	public Node[] getWorld(){
		return world;
	}

	public Node getNode(String name){
		for(Node node : nodes)
			if(node.getName().equals(name))
				return node;
		throw new IllegalArgumentException("no node named " + name);
	}

	public Object getProperty(String property){
		if(property.equals("name"))
			return "X3D browser stand-in";
		if(property.equals("viewpoint"))
			return viewpoints.get(bound);
		return null;
	}

	public void addAWTObserver(EventObserver observer){
		awtObservers.add(observer);
	}

	public void removeAWTObserver(EventObserver observer){
		awtObservers.remove(observer);
	}

	public void addBrowserObserver(EventObserver observer){
		browserObservers.add(observer);
	}

	public void removeBrowserObserver(EventObserver observer){
		browserObservers.remove(observer);
	}

	public boolean handleEvent(Event event){
		if(event.id == Event.MOUSE_DOWN)
			requestFocus();
		if(event.id == Event.KEY_ACTION && event.key == Event.PGDN)
			bound = (bound + 1) % viewpoints.size();
		for(EventObserver observer : awtObservers)
			observer.onEvent(event);
		return true;
	}

	public void start(){
		frames.start();
	}

	public void stop(){
		frames.stop();
	}

	public void destroy(){
		for(EventObserver observer : browserObservers)
			observer.onEvent(5, null, null);
	}

	public void paint(Graphics g){
		int y = 0;
		for(Node node : nodes)
			for(String line : node.toString().split("\n"))
				g.drawString(line, 5, y += 15);
	}
}
