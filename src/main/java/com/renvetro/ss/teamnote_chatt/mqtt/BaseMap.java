/*
 * Wraps one string-keyed HashMap that subclasses read and write through typed helpers, and
 * converts that map to and from MessagePack bytes. fromMsgPack reads a top-level map of String
 * keys to untyped Values, then the recursive fromMsgPackAsValue overloads turn each Value into
 * plain Java objects and merge them into the same backing map. toMsgPack walks the backing map and
 * writes it back as one MessagePack map. Instance read and write helpers delegate to static
 * overloads that take any Map, so nested maps use the same type checks. Setters return this cast
 * to T so calls can be chained.
 */
package com.renvetro.ss.teamnote_chatt.mqtt;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.msgpack.MessagePack;
import org.msgpack.packer.BufferPacker;
import org.msgpack.template.Templates;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;

/**
 * Fluent holder over a string-keyed HashMap. Setters return this cast to T so subclasses can
 * chain. Values decoded from MessagePack are stored as Boolean, String, Integer, Long, Float, HashMap
 * or ArrayList.
 */
public class BaseMap<T extends BaseMap> {

    /**
     * Static, so one MessagePack instance creates the packers and unpackers for every BaseMap.
     */
    private static final MessagePack msgpack = new MessagePack();

    /**
     * fromMap and fromMsgPack merge into this map rather than replacing it, so existing keys
     * survive unless the input has the same key.
     */
    private final HashMap<String, Object> mData;

    public BaseMap() {
        mData = new HashMap<>();
    }

    /**
     * Copies the entries with putAll, overwriting equal keys; a null or empty map leaves the data
     * unchanged. The varargs parameter t is not read.
     */
    @SuppressWarnings("unused,unchecked")
    public T fromMap(Map<String, Object> data, T... t) {
        if(data != null && data.size() > 0) {
            mData.putAll(data);
        }
        return (T)this;
    }

    /**
     * Expects the bytes to hold one MessagePack map with string keys. The whole map is read before
     * any entry is stored, so an IOException prints its trace and returns this with no new
     * entries. Entries with an empty key or a null Value are skipped.
     */
    @SuppressWarnings("unused,unchecked")
    public T fromMsgPack(byte[] bytes) {

        if(bytes != null && bytes.length > 0) {
            // Alias of mData, so decoded entries land directly in this object.
            HashMap<String, Object> data = mData;

            Unpacker unpacker = msgpack.createBufferUnpacker(bytes);
            try {
                // TValue keeps each value untyped, letting fromMsgPackAsValue pick a Java type per
                // MessagePack type.
                Map<String, Value> valueMap = unpacker.read(
                        Templates.tMap(Templates.TString, Templates.TValue));

                for (Map.Entry<String, Value> entry : valueMap.entrySet()) {
                    String key = entry.getKey();
                    Value value = entry.getValue();

                    if(!TextUtils.isEmpty(key) && value != null) {
                        fromMsgPackAsValue(data, key, value);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return (T)this;
    }

    /**
     * Converts one Value and puts it under key, recursing into nested maps and arrays. NIL stores
     * an explicit null, so contain(key) is still true. Types without a case hit default and add
     * nothing for that key.
     */
    @SuppressWarnings("unchecked")
    protected static void fromMsgPackAsValue(Map data, String key, Value value) {

        switch (value.getType()) {

            case NIL: {
                data.put(key, null);
                break;
            }

            case BOOLEAN: {
                boolean value_ = value.asBooleanValue().getBoolean();
                data.put(key, value_);
                break;
            }

            case RAW: {
                String value_ = value.asRawValue().getString();
                data.put(key, value_);
                break;
            }

            // Stored as Integer when it fits in 32 bits, otherwise as Long.
            case INTEGER: {
                // Example: 5 becomes Integer 5, while 3000000000 exceeds Integer.MAX_VALUE
                // (2147483647) and stays a Long.
                long value_ = value.asIntegerValue().getLong();
                if (value_ >= Integer.MIN_VALUE && value_ <= Integer.MAX_VALUE) {
                    data.put(key, (int) value_);
                } else {
                    data.put(key, value_);
                }
                break;
            }

            case FLOAT: {
                // Stored as Float, so a 64-bit MessagePack double is narrowed to float precision.
                float value_ = value.asFloatValue().getFloat();
                data.put(key, value_);
                break;
            }

            case MAP: {
                Map<Value, Value> map = value.asMapValue();

                Map<String, Object> map_ = new HashMap<>();
                for (Map.Entry<Value, Value> entry : map.entrySet()) {
                    Value key_ = entry.getKey();
                    Value value_ = entry.getValue();
                    // Nested keys are converted with asRawValue, giving a Map<String, Object>
                    // shaped like the top level.
                    String key__ = key_.asRawValue().getString();
                    fromMsgPackAsValue(map_, key__, value_);
                }
                data.put(key, map_);
                break;
            }

            case ARRAY: {
                List<Value> list = value.asArrayValue();

                List<Object> list_ = new ArrayList<>();
                for (Value value_ : list) {
                    // The List overload appends each element in source order.
                    fromMsgPackAsValue(list_, value_);
                }
                data.put(key, list_);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Mirrors the map overload but appends instead of putting; elements of an unhandled type are
     * skipped, so the result can be shorter than the source array.
     */
    @SuppressWarnings("unchecked")
    protected static void fromMsgPackAsValue(List data, Value value) {

        switch (value.getType()) {

            case NIL: {
                data.add(null);
                break;
            }

            case BOOLEAN: {
                boolean value_ = value.asBooleanValue().getBoolean();
                data.add(value_);
                break;
            }

            case RAW: {
                String value_ = value.asRawValue().getString();
                data.add(value_);
                break;
            }

            case INTEGER: {
                long value_ = value.asIntegerValue().getLong();
                if (value_ >= Integer.MIN_VALUE && value_ <= Integer.MAX_VALUE) {
                    data.add((int) value_);
                } else {
                    data.add(value_);
                }
                break;
            }

            case FLOAT: {
                float value_ = value.asFloatValue().getFloat();
                data.add(value_);
                break;
            }

            case MAP: {
                Map<Value, Value> map = value.asMapValue();
                Map<String, Object> map_ = new HashMap<>();
                for (Map.Entry<Value, Value> entry : map.entrySet()) {
                    Value key_ = entry.getKey();
                    Value value_ = entry.getValue();
                    String key__ = key_.asRawValue().getString();
                    fromMsgPackAsValue(map_, key__, value_);
                }
                data.add(map_);
                break;
            }

            case ARRAY: {
                List<Value> list = value.asArrayValue();
                List<Object> list_ = new ArrayList<>();
                for (Value value_ : list) {
                    fromMsgPackAsValue(list_, value_);
                }
                data.add(list_);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Read-only view of the live backing map: later writes show through it, and put on it throws
     * UnsupportedOperationException.
     */
    @SuppressWarnings("unused")
    public Map toMap() {
        return Collections.unmodifiableMap(mData);
    }

    /**
     * Writes a map header sized to the entry count, then one key and one value per entry. Null
     * becomes nil; a Collection becomes an array and a Map a nested map, their elements passed to
     * packer.write. Returns null if an IOException occurs.
     */
    @SuppressWarnings("unchecked,unused")
    protected byte[] toMsgPack() {
        HashMap<String, Object> data = mData;

        byte[] bytes = null;
        BufferPacker packer = msgpack.createBufferPacker();
        try {
            // The header count must equal the pairs written; each loop pass writes exactly one key
            // and one value.
            packer.writeMapBegin(data.size());

            for (HashMap.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                packer.write(key);
                if(value == null) {
                    packer.writeNil();
                } else if(value instanceof Boolean) {
                    packer.write(value);
                } else if(value instanceof Number) {
                    packer.write(value);
                } else if(value instanceof Collection<?>) {
                    Collection<?> dataList = (Collection<?>)value;

                    packer.writeArrayBegin(dataList.size());

                    for (Object entry1 : dataList) {
                        packer.write(entry1);
                    }

                    // The true argument has the packer check that the number of elements written
                    // matches the header.
                    packer.writeArrayEnd(true);
                } else if(value instanceof Map<?, ?>) {
                    Map<?, ?> dataMap = (Map<?, ?>)value;

                    packer.writeMapBegin(dataMap.size());

                    for (Map.Entry<?, ?> entry1 : dataMap.entrySet()) {
                        // Keys are cast to String, matching the String keys the decoder produces.
                        String key1 = (String) entry1.getKey();
                        Object value1 = entry1.getValue();

                        packer.write(key1);
                        packer.write(value1);
                    }

                    packer.writeMapEnd(true);
                } else {
                    packer.write(value);
                }
            }

            packer.writeMapEnd(true);
            // Reached only when every write succeeded; otherwise bytes stays null.
            bytes = packer.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * True even for a key stored with a null value, such as a decoded NIL.
     */
    protected boolean contain(String key) {
        return mData.containsKey(key);
    }

    protected String readString(String key) {
        return readString(mData, key);
    }

    protected Boolean readBoolean(String key) {
        return readBoolean(mData, key);
    }

    /**
     * Inverse of writeDateString: the stored ISO 8601 string is parsed back by Joda DateTime.
     */
    protected Date readDateString(String key) {
        String dateString = readString(mData, key);
        return new DateTime(dateString).toDate();
    }

    protected Map readMap(String key) {
        return readMap(mData, key);
    }

    protected List readList(String key) {
        return readList(mData, key);
    }

    protected T writeString(String key, String value) {
        writeString(mData, key, value);
        return (T)this;
    }

    protected T writeBoolean(String key, Boolean value) {
        writeBoolean(mData, key, value);
        return (T)this;
    }

    /**
     * Joda's DateTime.toString produces ISO 8601 text with the zone offset, stored as a plain
     * string.
     */
    protected T writeDateString(String key, Date value) {
        String dateString = new DateTime(value).toString();
        writeString(mData, key, dateString);
        return (T)this;
    }

    protected T writeMap(String key, Map value) {
        writeMap(mData, key, value);
        return (T)this;
    }

    protected T writeList(String key, List value) {
        writeList(mData, key, value);
        return (T)this;
    }

    /**
     * Readers return the value only when it has the expected type; a missing key and a key of
     * another type both give null.
     */
    protected static String readString(Map map, String key) {
        if(map != null) {
            Object obj = map.get(key);
            if (obj instanceof String) {
                return (String) obj;
            }
        }
        return null;
    }

    protected static Boolean readBoolean(Map map, String key) {
        if(map != null) {
            Object obj = map.get(key);
            if (obj instanceof Boolean) {
                return (Boolean) obj;
            }
        }
        return null;
    }

    /**
     * Returns the stored Map itself, so changes made through it alter this object's data.
     */
    protected static Map readMap(Map map, String key) {
        Object obj = map.get(key);
        if(obj instanceof Map) {
            return (Map)obj;
        }
        return null;
    }

    protected static List readList(Map map, String key) {
        Object obj = map.get(key);
        if(obj instanceof List) {
            return (List)obj;
        }
        return null;
    }

    /**
     * Writers do nothing when map is null; a null value still creates the key.
     */
    protected static void writeString(Map map, String key, String value) {
        if(map != null) {
            //noinspection unchecked
            map.put(key, value);
        }
    }

    protected static void writeBoolean(Map map, String key, Boolean value) {
        if(map != null) {
            //noinspection unchecked
            map.put(key, value);
        }
    }

    protected static void writeMap(Map map, String key, Map value) {
        if(map != null) {
            //noinspection unchecked
            map.put(key, value);
        }
    }

    protected static void writeList(Map map, String key, List value) {
        if(map != null) {
            //noinspection unchecked
            map.put(key, value);
        }
    }
}
