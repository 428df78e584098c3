// Stand-in for the Firebase Realtime Database: conversion between Java objects and the stored tree.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts values to and from the tree, as the database maps classes: an object is stored as the
 * properties of its public getters (getX, isX) and public fields, nulls left out; it is read back
 * through a no-argument constructor, setting each stored property by its setter or field (of any
 * visibility). Lists are stored as children keyed 0, 1, 2...; whole doubles are stored as longs.
 */
final class BeanMapper {
    private static final String TAG = "BeanMapper";

    private BeanMapper() {
    }

    /** The tree form of a value: null, String, Boolean, Long, Double or a sorted map. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // Characters and enums are written by toString in this stub. The Firebase mapper instead
        // rejects Characters and writes an enum by name(). Because fromTree matches enum constants
        // by name(), the two agree only where toString returns the name.
        if (value instanceof Character || value instanceof Enum) return value.toString();
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        TreeMap<String, Object> map = LocalTree.newMap();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) throw new DatabaseException("Map keys must be Strings");
                putIfSet(map, (String) entry.getKey(), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) putIfSet(map, String.valueOf(i++), item);
        } else if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        } else {
            // Properties come only from getter, setter and field names. Annotations such as
            // @Exclude and @PropertyName are not consulted here, unlike the Firebase mapper, which
            // honors them on writing and reading.
            Map<String, Method> getters = getters(value.getClass());
            if (getters.isEmpty() && publicFields(value.getClass()).isEmpty()) {
                throw new DatabaseException("No properties to serialize found on class " + value.getClass().getName());
            }
            try {
                for (Map.Entry<String, Method> getter : getters.entrySet()) {
                    putIfSet(map, getter.getKey(), getter.getValue().invoke(value));
                }
                for (Field field : publicFields(value.getClass())) putIfSet(map, field.getName(), field.get(value));
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Cannot read " + value.getClass().getName() + ": " + e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    /** The tree as plain Java: maps as HashMaps, children keyed 0..n-1 (half or more present) as Lists. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            String k = (String) key;
            max = k.matches("0|[1-9][0-9]{0,8}") ? Math.max(max, Integer.parseInt(k)) : Integer.MAX_VALUE;
            if (max == Integer.MAX_VALUE) break;
        }
        if (max >= 0 && max < Integer.MAX_VALUE && map.size() * 2 > max) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toPlain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) plain.put((String) entry.getKey(), toPlain(entry.getValue()));
        return plain;
    }

    /** The tree value as the given type; DatabaseException when it does not fit. */
    static Object fromTree(Object node, Type type) {
        Class<?> raw = rawClass(type);
        if (node == null) return null;
        if (raw == Object.class) return toPlain(node);
        if (raw == String.class) return expect(node, String.class, raw);
        if (raw == Boolean.class || raw == boolean.class) return expect(node, Boolean.class, raw);
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) return number(expect(node, Number.class, raw), raw);
        if (raw.isEnum()) {
            String name = (String) expect(node, String.class, raw);
            for (Object constant : raw.getEnumConstants()) if (((Enum<?>) constant).name().equals(name)) return constant;
            throw new DatabaseException("Could not find enum value of " + raw.getName() + " for value \"" + name + "\"");
        }
        if (List.class.isAssignableFrom(raw) || raw == Collection.class) {
            Object plain = toPlain(node);
            if (!(plain instanceof List)) throw mismatch(node, raw);
            List<Object> list = new ArrayList<>();
            Type item = typeArgument(type, 0);
            for (Object value : (List<?>) plain) list.add(fromTree(value, item));
            return list;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> map = new HashMap<>();
            Type item = typeArgument(type, 1);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) expect(node, Map.class, raw)).entrySet()) {
                map.put((String) entry.getKey(), fromTree(entry.getValue(), item));
            }
            return map;
        }
        return bean((Map<?, ?>) expect(node, Map.class, raw), raw);
    }

    private static Object bean(Map<?, ?> node, Class<?> type) {
        Object bean;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create " + type.getName() + ": " + e);
        }
        Map<String, Method> getters = getters(type);
        for (Map.Entry<?, ?> entry : node.entrySet()) {
            String name = (String) entry.getKey();
            try {
                boolean known = getters.containsKey(name) || publicField(type, name);
                Method setter = known ? setter(type, name) : null;
                Field field = known && setter == null ? field(type, name) : null;
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, fromTree(entry.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, fromTree(entry.getValue(), field.getGenericType()));
                } else {
                    Log.d(TAG, "No setter/field for " + name + " found on class " + type.getName());
                }
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                throw new DatabaseException("Could not set " + name + " on " + type.getName() + ": " + e);
            }
        }
        return bean;
    }

    private static void putIfSet(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) map.put(key, tree);
    }

    /** Public getters by property name: getFoo and (boolean) isFoo give foo, getURL gives url. */
    private static Map<String, Method> getters(Class<?> type) {
        Map<String, Method> getters = new LinkedHashMap<>();
        for (Method method : type.getMethods()) {
            String name = method.getName();
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                    || method.getDeclaringClass() == Object.class) continue;
            boolean isBoolean = method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class;
            if (name.startsWith("get") && name.length() > 3) getters.put(property(name.substring(3)), method);
            else if (name.startsWith("is") && name.length() > 2 && isBoolean) getters.put(property(name.substring(2)), method);
        }
        return getters;
    }

    private static List<Field> publicFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) fields.add(field);
        }
        return fields;
    }

    private static boolean publicField(Class<?> type, String name) {
        for (Field field : publicFields(type)) if (field.getName().equals(name)) return true;
        return false;
    }

    private static Method setter(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().startsWith("set") && method.getParameterTypes().length == 1
                        && !Modifier.isStatic(method.getModifiers()) && property(method.getName().substring(3)).equals(name)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) return field;
            }
        }
        return null;
    }

    private static String property(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    private static Object number(Object value, Class<?> type) {
        Number number = (Number) value;
        double d = number.doubleValue();
        if (type == int.class || type == Integer.class) {
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) throw new DatabaseException("Numeric value out of 32-bit integer range: " + d);
            return number.intValue();
        }
        if (type == long.class || type == Long.class) return number.longValue();
        if (type == double.class || type == Double.class || type == Number.class) return d;
        if (type == float.class || type == Float.class) return (float) d;
        if (type == short.class || type == Short.class) return number.shortValue();
        if (type == byte.class || type == Byte.class) return number.byteValue();
        throw new DatabaseException("Deserializing values to " + type.getName() + " is not supported");
    }

    private static Object expect(Object node, Class<?> kind, Class<?> target) {
        if (!kind.isInstance(node)) throw mismatch(node, target);
        return node;
    }

    private static DatabaseException mismatch(Object node, Class<?> target) {
        return new DatabaseException("Can't convert object of type " + node.getClass().getName()
                + " to type " + target.getName());
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) return ((ParameterizedType) type).getActualTypeArguments()[index];
        return Object.class;
    }
}
