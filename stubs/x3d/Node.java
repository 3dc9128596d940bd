// Stands in for the X3D browser's API: a node of the scene, read from an X3D element.
package x3d;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class Node
{
	private final String type, name;
	private final Map<String, Field> fields = new LinkedHashMap<>();

	Node(Element element){
		type = element.getTagName();
		name = element.getAttribute("DEF");
		NamedNodeMap attributes = element.getAttributes();
		for(int i = 0; i < attributes.getLength(); i++){
			String[] words = attributes.item(i).getNodeValue().trim().split("\\s+");
			float[] value = new float[words.length];
			try {
				for(int j = 0; j < words.length; j++)
					value[j] = Float.parseFloat(words[j]);
				// Only numeric attributes given on the element become fields here, while a real
				// X3D node has every field of its type, with defaults.
				fields.put(attributes.item(i).getNodeName(), new Field(value));
			}
			catch(NumberFormatException notNumbers) { }
		}
	}

	public String getType(){
		return type;
	}

	public String getName(){
		return name;
	}

	public Field getField(String name){
		Field field = fields.get(name);
		if(field == null)
			throw new IllegalArgumentException(type + " has no field " + name);
		return field;
	}

	public String toString(){
		String text = type + " " + name;
		for(Map.Entry<String, Field> field : fields.entrySet())
			text += "\n    " + field.getKey() + " " + field.getValue();
		return text;
	}
}
