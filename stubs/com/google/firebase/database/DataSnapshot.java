// Stand-in for the Firebase Realtime Database's DataSnapshot: a copy of one node of the local tree
// of the FirebaseDatabase stand-in. getValue(Class) turns a node with children into an object of
// the class by setting its fields named like the children.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(value, valueType);
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type.isPrimitive()) {
            return (T) convert(value, boxed(type));
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        // Numbers are narrowed silently here (a stored 3000000000 read as Integer gives
        // -1294967296), whereas the real mapper rejects an out-of-range value.
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Integer.class) {
                return (T) Integer.valueOf(number.intValue());
            } else if (type == Long.class) {
                return (T) Long.valueOf(number.longValue());
            } else if (type == Double.class) {
                return (T) Double.valueOf(number.doubleValue());
            } else if (type == Float.class) {
                return (T) Float.valueOf(number.floatValue());
            } else if (type == Short.class) {
                return (T) Short.valueOf(number.shortValue());
            } else if (type == Byte.class) {
                return (T) Byte.valueOf(number.byteValue());
            }
        }
        if (value instanceof Map) {
            return toObject((Map<?, ?>) value, type);
        }
        // Failures throw ClassCastException or IllegalArgumentException here, not the real
        // DatabaseException.
        throw new ClassCastException("Cannot convert " + value.getClass().getName() + " to "
                + type.getName());
    }

    private static <T> T toObject(Map<?, ?> values, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Fields are set directly by name, private ones too, ignoring setters and
                    // annotations, unlike the real mapper.
                    if (!Modifier.isStatic(field.getModifiers()) && values.containsKey(field.getName())) {
                        field.setAccessible(true);
                        field.set(object, convert(values.get(field.getName()), field.getType()));
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make a " + type.getName() + " from " + values, e);
        }
    }

    private static Class<?> boxed(Class<?> type) {
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == char.class) {
            return Character.class;
        }
        return Boolean.class;
    }
}
