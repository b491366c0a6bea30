/*
 * Converts Java objects to org.json trees and parses JSON text back into objects by reflection
 * over declared fields, all through one shared instance. toJson recurses through lists, arrays,
 * maps, dates and other objects, passing the same optional field-name filter down to every level.
 * jsonToObject builds arrays, dates or new instances and fills their fields; it hands array fields
 * to parseArray and List or Map fields to parseInterface, and both call back into jsonToObject for
 * non-basic elements. The date pattern is instance state read in both directions. Most failures
 * are caught and printed rather than thrown, leaving a null or partly filled result.
 */
package rentalio.sdk.hiphone.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jsonUtil {

    /**
     * The private constructor keeps this the only instance; Instance() returns it, so every caller
     * shares the pattern below.
     */
    public static final jsonUtil JSON_UTIL = new jsonUtil();

    /**
     * Read by both the Date branch of toJson and the Date branch of jsonToObject, each of which
     * builds a new SimpleDateFormat from it per call.
     */
    private String pattern = "yyyy-MM-dd HH:mm:ss";//默认yyyy-MM-dd HH:mm:ss

    private jsonUtil() {

    }


    /**
     * Changes Date formatting and parsing for every caller of the shared instance. The pattern is
     * only checked when a SimpleDateFormat is built from it at the next Date conversion.
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public static jsonUtil Instance(){
        return JSON_UTIL;
    }

    /**
     * 根据定义的字符清理不需要的字段
     * @param object 需要输出的对象
     * @param fieldName 定义的字符
     * @return 处理后的对象
     */
    public Object objectToJson(Object object, String[] fieldName){
        // The same fieldName array is applied at every nesting level. For example, {"id"} keeps
        // only id in the top object and only id in any nested object or map.
        return toJson(object, fieldName);
    }


    /**
     *
     * 对象转JSON
     */
    private Object toJson(Object object, String[] fieldName) {
        Object result;
        if(null == object){
            result = null;
        } else if (object instanceof List) {// 判断是否是 List
            List<?> listObject = (List<?>) object;
            JSONArray jsonArray = new JSONArray();
            result = jsonArray;
            // Only the first element decides whether the whole list is put raw or converted, so an
            // empty list gives an empty JSONArray.
            if (listObject.size() != 0) {
                Object object2 = listObject.get(0);
                if (isBasicData(object2)) {
                    for (Object object1 : listObject) {
                        jsonArray.put(object1);
                    }
                } else {
                    for (Object object1 : listObject) {
                        jsonArray.put(toJson(object1,fieldName));
                    }
                }

            }
        } else if (object.getClass().isArray()) {
            // Copied element by element, so arrays of primitives are read too.
            Object[] objects = new Object[Array.getLength(object)];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = Array.get(object, i);
            }
            JSONArray jsonArray = new JSONArray();
            if(objects.length != 0){
                if (isBasicData(objects[0])) {
                    for (Object object1 : objects) {
                        jsonArray.put(object1);
                    }
                } else {
                    for (Object o : objects) {
                        jsonArray.put(toJson(o,fieldName));
                    }
                }
            }
            result = jsonArray;
        } else if (object instanceof Map) {
            // Keys become JSON names, so the map needs String keys.
            Map<String, Object> map = (Map<String, Object>) object;
            Set<Map.Entry<String, Object>> entries = map.entrySet();
            JSONObject jsonObject = new JSONObject();
            // A null or empty fieldName keeps every entry. A named key absent from the map yields
            // null, and org.json's put with a null value adds no entry.
            if (fieldName != null && fieldName.length != 0) {
                for (String s : fieldName) {
                    jsonPutMap(jsonObject, s, map.get(s), fieldName);
                }
            } else {
                for (Map.Entry<String, Object> entry : entries) {
                    jsonPutMap(jsonObject, entry.getKey(), entry.getValue(), fieldName);
                }
            }
            result = jsonObject;
        } else if (object instanceof Date) {
            // With the default pattern, a Date becomes a string of the form year-month-day
            // hours:minutes:seconds.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            result = simpleDateFormat.format((Date) object);
        } else {//其他引用类型
            JSONObject json = new JSONObject();
            Class<?> clazz = object.getClass();
            Field[] fields;
            if (fieldName == null || 0 == fieldName.length) {
                // getDeclaredFields gives only this class's own fields, static ones included, and
                // none from superclasses.
                fields = clazz.getDeclaredFields();
            } else {
                // One slot per requested name. A name the class lacks leaves its slot null after
                // the printed exception, and the loop below skips it.
                fields = new Field[fieldName.length];
                int i = 0;
                for (String name : fieldName) {
                    try {
                        fields[i] = clazz.getDeclaredField(name);
                    } catch (NoSuchFieldException | SecurityException e) {
                        e.printStackTrace();
                    }
                    i++;
                }
            }

            for (Field field : fields) {
                if (field != null) {
                    // Needed to read private fields.
                    field.setAccessible(true);
                    Object tempObject;
                    try {
                        tempObject = field.get(object);
                        if (tempObject != null) {
                            if (isBasicData(tempObject)) {// 判断是否基本数据类型
                                json.put(field.getName(), tempObject);
                            } else {
                                // A nested object is converted with the same filter, so its fields
                                // must also match the requested names to appear.
                                json.put(field.getName(), toJson(tempObject, fieldName));
                            }
                        } else {
                            // A null field value goes through the same put, so, as with maps, it
                            // leaves no key in the output.
                            json.put(field.getName(), tempObject);
                        }
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            result = json;
        }
        return result;
    }

    /**
     * 判断对象是否是基本数据类型的对象
     */
    private boolean isBasicData(Object object) {
        if (null == object) {
            return false;
        }
        // Date, BigDecimal and other types are not treated as basic here and go through
        // toJson.
        if (object instanceof String || object instanceof Integer || object instanceof Boolean || object instanceof Character || object instanceof Byte || object instanceof Short || object instanceof Long || object instanceof Float || object instanceof Double) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否是基本数据类型
     */
    private boolean isBasicData(Class<?> clazz) {
        // The check asks whether clazz accepts a String or a wrapper, so broad types such as
        // Object or Number also count as basic, and their JSON value is stored directly.
        if (clazz.isPrimitive() || clazz.isAssignableFrom(String.class) || clazz.isAssignableFrom(Integer.class) || clazz.isAssignableFrom(Boolean.class) || clazz.isAssignableFrom(Character.class) || clazz.isAssignableFrom(Byte.class) || clazz.isAssignableFrom(Short.class) || clazz.isAssignableFrom(Long.class) || clazz.isAssignableFrom(Float.class) || clazz.isAssignableFrom(Double.class)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A JSON number as the numeric type it goes into, for example a small Long or a float; any
     * other value as it is.
     */
    private Object toType(Class<?> type, Object value) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        // For example, JSON 3 read for a long field becomes 3L, and 2.5 read for an int field
        // becomes 2 through intValue's truncation.
        if (type == long.class || type == Long.class) {
            return number.longValue();
        } else if (type == int.class || type == Integer.class) {
            return number.intValue();
        } else if (type == double.class || type == Double.class) {
            return number.doubleValue();
        } else if (type == float.class || type == Float.class) {
            return number.floatValue();
        } else if (type == short.class || type == Short.class) {
            return number.shortValue();
        } else if (type == byte.class || type == Byte.class) {
            return number.byteValue();
        }
        // Target types that are not numeric, such as Object or Number, get the parsed Number
        // unchanged.
        return value;
    }

    /**
     * 通过json 解析为对象
     *
     * @param oClass json数据的对象类
     * @param jsonStr 可识别的JSON字符串
     */
    @SuppressWarnings("unchecked")
    public <T> T jsonToObject(Class<?> oClass, String jsonStr){

        // The result is cast unchecked to whatever T the caller assigns it to.
        T objectData = null;
        try {
            if (oClass.isArray()) {
                // For an array class, jsonStr must be a JSON array text.
                JSONArray array = new JSONArray(jsonStr);
                int length = array.length();
                Class<?> componentType = oClass.getComponentType();
                // 反射创建数组
                Object newInstance = Array.newInstance(componentType, array.length());
                // The element class decides, so primitives and boxed numbers are read as they are.
                if (isBasicData(componentType)) {
                    for (int i = 0; i < length; i++) {
                        Array.set(newInstance, i, toType(componentType, array.get(i)));
                    }
                } else {
                    for (int i = 0; i < length; i++) {
                        // Concatenating with "" turns a nested JSONObject or JSONArray back into
                        // JSON text for the recursive call.
                        Array.set(newInstance, i, jsonToObject(componentType, array.get(i) + ""));
                    }
                }
                objectData = (T) newInstance;
            } else if(oClass.isAssignableFrom(Date.class)){//判断是否是Date
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                Date date = simpleDateFormat.parse(jsonStr);
                objectData = (T) date;
            } else {
                // Needs an accessible no-argument constructor; otherwise the exception is caught
                // below and null is returned.
                objectData = (T) oClass.newInstance();
                JSONObject json = new JSONObject(jsonStr);
                // An exception on any field ends this loop through the outer catch, so the partly
                // filled object is returned.
                Field[] fields = oClass.getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    Class<?> type = field.getType();// 得到反射属性类型
                    String fieldName = field.getName();//得到属性名字
                    // isNull is true for a missing key and for JSON null, so such fields keep
                    // their default values.
                    if (!json.isNull(fieldName)) {//判断json 中是否存在该key，存在则赋值否则键空。
                        // Nested objects and arrays become their JSON text here, for the array and
                        // interface parsers and the recursive call.
                        String jsonData = json.get(fieldName) + "";
                        if (type.isArray()) {// 是否是数组
                            field.set(objectData, parseArray(type, jsonData));
                        } else {
                            if (isBasicData(type)) {// 是否是基本数据类型
                                // A number is converted to the field's numeric type; other values
                                // are stored as org.json produced them.
                                field.set(objectData, toType(type, json.get(fieldName)));
                            } else if (type.isInterface()) {// 是否是接口 常用接口。无法知道完美的解决方案，
                                    // 对知道的接口来说是可以按自己的方式实现，现在默认用户使用常用的接口。如果要是用其他接口还是用json工具包，这里自己拓展
                                    Type fieldType = field.getGenericType();
                                    // The cast needs a field declared with type arguments, such as
                                    // List<String>. parseInterface also yields a list for
                                    // Collection or Iterable fields, and null for other interfaces
                                    // such as Set.
                                    ParameterizedType parameterizedType = (ParameterizedType) fieldType;// 得到泛型类型
                                    Object value = parseInterface(type, parameterizedType, jsonData);
                                    field.set(objectData, value);
                                } else if (type.isAssignableFrom(ArrayList.class)) {
                                    Type fieldType = field.getGenericType();
                                    ParameterizedType parameterizedType = (ParameterizedType) fieldType;// 得到泛型类型
                                    Object value = parseInterface(List.class, parameterizedType, jsonData);
                                    field.set(objectData, value);
                                } else if (type.isAssignableFrom(HashMap.class)) {
                                    Type fieldType = field.getGenericType();
                                    ParameterizedType parameterizedType = (ParameterizedType) fieldType;// 得到泛型类型
                                    Object value = parseInterface(Map.class, parameterizedType, jsonData);
                                    field.set(objectData, value);
                                } else {
                                    // Any other class is parsed recursively from its JSON text as
                                    // a nested object, array or Date.
                                    field.set(objectData, jsonToObject(type, jsonData));
                                }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectData;
    }

    /**
     * 通过数组解析
     */
    private Object parseArray(Class<?> oClasses, String jsonData) {

        Object objectData = null;
        try {

            Class<?> componentType = oClasses.getComponentType();// 获取数组中的类型字节码
            // The element class decides between raw and converted elements.
            boolean isBasicData = isBasicData(componentType);// 是否是基本数据类型

            JSONArray array = new JSONArray(jsonData);
            int length = array.length();

            // 创建数组
            objectData = Array.newInstance(componentType, length);

            if (isBasicData) {
                for (int i = 0; i < length; i++) {
                    Array.set(objectData, i, toType(componentType, array.get(i)));
                }
            } else {
                for (int i = 0; i < length; i++) {
                    Array.set(objectData, i, jsonToObject(componentType, array.getString(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the field is set to null rather than a partial array.
            objectData = null;
        }
        return objectData;
    }
    /**
     * 解析接口 只有List和Map接口，其他的接口自定义解析
     */
    private Object parseInterface(Class<?> oClasses, ParameterizedType parameterizedType, String jsonData) {

        Object objectData = null;
        try {
            if (oClasses.isAssignableFrom(List.class)) {
                JSONArray array = new JSONArray(jsonData);
                int length = array.length();
                // The type argument must be a plain class. A wildcard or nested generic such as
                // List<List<String>> fails this cast, is caught, and gives null.
                Type type2 = parameterizedType.getActualTypeArguments()[0];
                Class<?> actualCla = (Class<?>) type2;

                List<Object> list = new ArrayList<>();
                if (isBasicData(actualCla)) {
                    for (int i = 0; i < length; i++) {
                        list.add(toType(actualCla, array.get(i)));
                    }
                } else {
                    for (int i = 0; i < length; i++) {
                        list.add(jsonToObject(actualCla, array.getString(i)));
                    }
                }
                objectData = list;
            } else if (oClasses.isAssignableFrom(Map.class)){
                Class<?> clazz = (Class<?>) parameterizedType.getActualTypeArguments()[0];
                Class<?> dClazz = (Class<?>) parameterizedType.getActualTypeArguments()[1];
                // Accepts String or a supertype such as Object as the key type; the throw is
                // caught below and printed, and null is returned.
                if(!clazz.isAssignableFrom(String.class)){
                    throw new ClassCastException("key 请用String类型");
                }
                // A HashMap keeps no key order from the JSON text.
                Map<String, Object> mapData = new HashMap<>();
                JSONObject json = new JSONObject(jsonData);
                Iterator<String> keys = json.keys();
                if (isBasicData(dClazz)) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        mapData.put(key, toType(dClazz, json.get(key)));
                    }
                } else {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        mapData.put(key, jsonToObject(dClazz, json.getString(key)));
                    }
                }
                objectData = mapData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return objectData;
    }
    /**
     * 添加数据到jsonObject，非基本数据类型先转换
     */
    private void jsonPutMap(JSONObject jsonObject, String key, Object values, String...fieldName) {
        try {
            // A null value is not basic, so it goes to toJson, which returns null and adds
            // no key.
            if (isBasicData(values)) {
                jsonObject.put(key, values);
            } else {
                jsonObject.put(key, toJson(values, fieldName));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
