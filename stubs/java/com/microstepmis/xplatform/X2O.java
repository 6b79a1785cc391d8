/*
 * Stand-in for com.microstepmis.xplatform.X2O, which no registry serves: maps objects to XML and
 * back, on JDOM 1. The root element carries the class in its "xclass" attribute (an array as its
 * component name plus "[]"); so does any nested value whose class differs from its declared type.
 * Objects map through their public, non-static, non-transient fields and are created with their
 * public no-arg constructor; null fields are not written. Simple values are attributes, or child
 * elements in a class marked @AsElement; arrays and collections hold one child element per item,
 * maps one "entry" element per key.
 */
package com.microstepmis.xplatform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class X2O {
  private static final String XCLASS = "xclass";

  public static Object mapFromXML(File file) throws XException {
    if (file == null)
      throw new XException("no XML input");
    try {
      return fromDocument(new SAXBuilder().build(file));
    } catch (JDOMException | IOException e) {
      throw new XException("cannot read XML from " + file, e);
    }
  }

  public static Object mapFromXML(InputStream input) throws XException {
    if (input == null)
      throw new XException("no XML input");
    try {
      return fromDocument(new SAXBuilder().build(input));
    } catch (JDOMException | IOException e) {
      throw new XException("cannot read XML", e);
    }
  }

  /** Reads the reader to its end before the XML is parsed. */
  public static Object mapFromXML(Reader reader) throws XException {
    if (reader == null)
      throw new XException("no XML input");
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[4096];
    try {
      for (int n; (n = reader.read(buffer)) != -1;)
        text.append(buffer, 0, n);
    } catch (IOException e) {
      throw new XException("cannot read XML", e);
    }
    return mapFromXML(text.toString());
  }

  public static Object mapFromXML(String xml) throws XException {
    if (xml == null)
      throw new XException("no XML input");
    try {
      return fromDocument(new SAXBuilder().build(new StringReader(xml)));
    } catch (JDOMException | IOException e) {
      throw new XException("malformed XML: " + e.getMessage(), e);
    }
  }

  public static String mapToXML(Object object) throws XException {
    if (object == null)
      throw new XException("cannot map null to XML");
    Element root;
    if (object instanceof Element) {
      root = (Element) object;
    } else {
      root = new Element("object");
      writeValue(root, object, null);
    }
    Format format = Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE).setLineSeparator("\n");
    return new XMLOutputter(format).outputString(root) + "\n";
  }

  private static Object fromDocument(Document document) throws XException {
    Element root = document.getRootElement();
    if (root.getAttribute(XCLASS) == null)
      throw new XException("root element <" + root.getName() + "> has no " + XCLASS + " attribute");
    return readValue(root, Object.class);
  }

  // ---- writing ----

  private static void writeValue(Element element, Object value, Type declared) throws XException {
    while (value instanceof CustomXmlMappable)
      value = ((CustomXmlMappable) value).getXmlMappable();
    Class<?> cls = value instanceof Enum ? ((Enum<?>) value).getDeclaringClass() : value.getClass();
    if (cls != box(rawClass(declared)))
      element.setAttribute(XCLASS, className(cls));

    if (value instanceof Element) {
      for (Object attribute : ((Element) value).getAttributes())
        element.setAttribute((Attribute) ((Attribute) attribute).clone());
      element.addContent(((Element) value).cloneContent());
    } else if (isSimple(cls)) {
      element.setText(value.toString());
    } else if (cls.isArray()) {
      for (int i = 0, n = Array.getLength(value); i < n; i++)
        addItem(element, "item", Array.get(value, i), cls.getComponentType());
    } else if (value instanceof Collection) {
      for (Object item : (Collection<?>) value)
        addItem(element, "item", item, typeArgument(declared, 0));
    } else if (value instanceof Map) {
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        Element item = addItem(element, "entry", entry.getValue(), typeArgument(declared, 1));
        item.setAttribute("key", String.valueOf(entry.getKey()));
      }
    } else {
      boolean asElement = cls.isAnnotationPresent(AsElement.class);
      for (Field field : mappedFields(cls)) {
        Object fieldValue;
        try {
          fieldValue = field.get(value);
        } catch (IllegalAccessException e) {
          throw new XException("cannot read field " + field, e);
        }
        if (fieldValue == null)
          continue;
        Class<?> fieldClass = fieldValue.getClass();
        if (!asElement && isSimple(fieldClass) && fieldClass == box(field.getType()))
          element.setAttribute(field.getName(), fieldValue.toString());
        else
          writeValue(addChild(element, field.getName()), fieldValue, field.getGenericType());
      }
    }
  }

  private static Element addItem(Element parent, String name, Object value, Type declared) throws XException {
    if (value == null)
      return addChild(parent, "null");
    Element item = addChild(parent, name);
    writeValue(item, value, declared);
    return item;
  }

  private static Element addChild(Element parent, String name) {
    Element child = new Element(name);
    parent.addContent(child);
    return child;
  }

  // ---- reading ----

  private static Object readValue(Element element, Type declared) throws XException {
    String xclass = element.getAttributeValue(XCLASS);
    Class<?> cls = box(xclass != null ? classForName(xclass) : rawClass(declared));
    if (cls == Object.class)
      cls = String.class;

    if (cls == Element.class)
      return element.clone();
    if (isSimple(cls))
      return parseSimple(cls, element.getText(), element);
    if (cls.isArray()) {
      List<Element> items = children(element);
      Object array = Array.newInstance(cls.getComponentType(), items.size());
      for (int i = 0; i < items.size(); i++)
        Array.set(array, i, readItem(items.get(i), cls.getComponentType()));
      return array;
    }
    if (Collection.class.isAssignableFrom(cls)) {
      @SuppressWarnings("unchecked")
      Collection<Object> collection = (Collection<Object>) create(cls.isInterface()
          ? (Set.class.isAssignableFrom(cls) ? LinkedHashSet.class : ArrayList.class) : cls);
      for (Element item : children(element))
        collection.add(readItem(item, typeArgument(declared, 0)));
      return collection;
    }
    if (Map.class.isAssignableFrom(cls)) {
      @SuppressWarnings("unchecked")
      Map<Object, Object> map = (Map<Object, Object>) create(cls.isInterface() ? HashMap.class : cls);
      for (Element item : children(element))
        map.put(item.getAttributeValue("key"), readItem(item, typeArgument(declared, 1)));
      return map;
    }

    Object object = create(cls);
    for (Object attribute : element.getAttributes()) {
      Attribute a = (Attribute) attribute;
      if (!a.getName().equals(XCLASS)) {
        Field field = field(cls, a.getName());
        set(field, object, parseSimple(box(field.getType()), a.getValue(), element));
      }
    }
    for (Element child : children(element)) {
      Field field = field(cls, child.getName());
      set(field, object, readValue(child, field.getGenericType()));
    }
    return object;
  }

  private static Object readItem(Element item, Type declared) throws XException {
    return item.getName().equals("null") ? null : readValue(item, declared);
  }

  @SuppressWarnings("unchecked")
  private static List<Element> children(Element element) {
    return element.getChildren();
  }

  private static Object parseSimple(Class<?> cls, String text, Element where) throws XException {
    try {
      if (cls == String.class)
        return text;
      if (cls == Character.class)
        return text.charAt(0);
      if (cls.isEnum())
        return enumValue(cls, text.trim());
      if (cls == Boolean.class)
        return Boolean.valueOf(text.trim());
      return cls.getMethod("valueOf", String.class).invoke(null, text.trim());
    } catch (Exception e) {
      throw new XException("bad " + cls.getName() + " value '" + text + "' in <" + where.getName() + ">", e);
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static Object enumValue(Class cls, String name) {
    return Enum.valueOf(cls, name);
  }

  private static Object create(Class<?> cls) throws XException {
    try {
      return cls.getConstructor().newInstance();
    } catch (Exception e) {
      throw new XException("cannot create " + cls.getName(), e);
    }
  }

  private static Field field(Class<?> cls, String name) throws XException {
    try {
      Field field = cls.getField(name);
      if (isMapped(field))
        return field;
    } catch (NoSuchFieldException e) {
      // reported below
    }
    throw new XException("unknown field '" + name + "' in " + cls.getName());
  }

  private static void set(Field field, Object object, Object value) throws XException {
    try {
      field.set(object, value);
    } catch (Exception e) {
      throw new XException("cannot set field " + field, e);
    }
  }

  // ---- types ----

  private static List<Field> mappedFields(Class<?> cls) {
    List<Field> fields = new ArrayList<Field>();
    for (Field field : cls.getFields())
      if (isMapped(field))
        fields.add(field);
    return fields;
  }

  private static boolean isMapped(Field field) {
    int modifiers = field.getModifiers();
    return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers);
  }

  private static boolean isSimple(Class<?> cls) {
    return cls == String.class || cls == Boolean.class || cls == Character.class || cls.isEnum()
        || (Number.class.isAssignableFrom(cls) && cls.getName().startsWith("java.lang."));
  }

  private static Class<?> rawClass(Type type) {
    if (type instanceof Class)
      return (Class<?>) type;
    if (type instanceof ParameterizedType)
      return rawClass(((ParameterizedType) type).getRawType());
    return Object.class;
  }

  private static Type typeArgument(Type type, int index) {
    if (type instanceof ParameterizedType) {
      Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
      if (index < arguments.length)
        return arguments[index];
    }
    return Object.class;
  }

  /** The wrapper class of a primitive; any other class as it is. */
  private static Class<?> box(Class<?> cls) {
    return MethodType.methodType(cls).wrap().returnType();
  }

  private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();
  static {
    for (Class<?> c : new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class,
        long.class, float.class, double.class })
      PRIMITIVES.put(c.getName(), c);
  }

  private static String className(Class<?> cls) {
    return cls.isArray() ? className(cls.getComponentType()) + "[]" : cls.getName();
  }

  private static Class<?> classForName(String name) throws XException {
    if (name.endsWith("[]"))
      return Array.newInstance(classForName(name.substring(0, name.length() - 2)), 0).getClass();
    Class<?> primitive = PRIMITIVES.get(name);
    if (primitive != null)
      return primitive;
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new XException("unknown class " + name, e);
    }
  }
}
