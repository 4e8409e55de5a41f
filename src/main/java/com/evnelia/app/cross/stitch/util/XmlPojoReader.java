/*
 * Maps an XML raw resource onto lists of plain objects by reflection. readXmlList parses the
 * resource with dom4j and hands the root to parseElements, which turns each child element into an
 * instance of the given class through parseElement. parseElement matches each declared field name
 * to a child element and converts its trimmed text by the field's type. Any parse error makes
 * readXmlList print the stack trace and return null.
 */
package com.evnelia.app.cross.stitch.util;

import android.content.Context;

import com.evnelia.app.cross.stitch.bean.Picture;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class XmlPojoReader<T> {
    /**
     * raw is a raw resource id; the stream is closed in finally whether parsing succeeds or fails.
     */
    public static List readXmlList(Context context, int raw, Class pojoClass){
        InputStream inputStream = context.getResources().openRawResource(raw);
        InputSource inputSource = new InputSource(inputStream);
        inputSource.setEncoding("UTF-8");
        SAXReader saxReader = new SAXReader();
        Document document = null;
        try {
            document = saxReader.read(inputSource);
            Element rootElt = document.getRootElement(); // 获取根节点
            return parseElements(rootElt, pojoClass);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * pojoClass needs a no-argument constructor for newInstance. Returns null when no field got
     * non-empty text, so elements that hold only list children, or nothing, are dropped by
     * parseElements.
     */
    public static Object parseElement(Element rootElt, Class pojoClass) throws Exception {

        Field[] fields = pojoClass.getDeclaredFields();

        boolean isContainData = false;
        Object obj = pojoClass.newInstance();
        for(Field f : fields) {
            f.setAccessible(true);
            // 获取对象属性名称
            String name = f.getName();

            // Skips the field if reading its child text throws.
            try {
                rootElt.elementTextTrim(name);
            } catch (Exception e) {
                continue;
            }
            if(rootElt.elementTextTrim(name) == null || "".equals(rootElt.elementTextTrim(name))) {
                // With empty or absent text, a List field is filled from the child element's own
                // children, always parsed as Picture objects whatever the list's declared type.
                if(f.getType().equals(List.class)) {
                    if(rootElt.element(name) != null)
                        f.set(obj, parseElements(rootElt.element(name), Picture.class));
                }
            } else {
                isContainData = true;
                // Text that is not a plain number is read as a date string and stored as epoch
                // milliseconds from Date.parse.
                if (f.getType().equals(Long.class) || f.getType().equals(long.class)) {
                    try {
                        f.set(obj, Long.parseLong(rootElt.elementTextTrim(name)));
                    } catch (NumberFormatException e) {
                        f.set(obj, Date.parse(rootElt.elementTextTrim(name)));
                    }
                } else if (f.getType().equals(String.class)) {
                    f.set(obj, rootElt.elementTextTrim(name));
                } else if (f.getType().equals(Double.class) || f.getType().equals(double.class)) {
                    f.set(obj, Double.parseDouble(rootElt.elementTextTrim(name)));
                } else if (f.getType().equals(Integer.class) || f.getType().equals(int.class)) {
                    f.set(obj, Integer.parseInt(rootElt.elementTextTrim(name)));
                } else if (f.getType().equals(Date.class)) {
                    f.set(obj, new Date(Date.parse(rootElt.elementTextTrim(name))));
                } else if (f.getType().equals(boolean.class)) {
                    f.set(obj, Boolean.parseBoolean(rootElt.elementTextTrim(name)));
                }
            }
        }
        return isContainData ? obj : null;
    }

    public static List parseElements(Element features, Class pojoClass) throws Exception {
        // Takes only direct children, in document order, and skips each null result.
        List nodes = features.elements();  //获取所有子节点
        List list = new ArrayList<>();
        for(int i = 0; i < nodes.size(); i++){  //遍历
            Object object = parseElement((Element) nodes.get(i), pojoClass);
            if(object != null)
                list.add(object);
        }
        return list;
    }
}
