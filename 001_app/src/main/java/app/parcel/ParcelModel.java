/*
 * Lets a subclass become Parcelable by marking fields with ParcelField, so the fields are written
 * and read through reflection instead of hand-written code. For each concrete class a ParcelSchema
 * is built once and kept in a shared cache. The schema gathers the annotated fields of the class
 * and all its superclasses, gives each a type code, and sorts them by name. writeToParcel writes
 * the class name and then every field in that order. readFromParcel reads the name back, loads and
 * instantiates the class, and fills the fields in the same order. Nested models and lists of
 * models go through the same path via writeParcelable, writeTypedList and CREATOR.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 将常用的对象参数通过 parcel 的方式传递
 * <p>
 * 通过反射自动读写标注了 {@link ParcelField} 的成员, 简化了 {@link Parcelable} 接口的实现过程</p>
 * 
 */
public abstract class ParcelModel implements Parcelable {

    /**
     * Reflected metadata for one annotated field: its name, the type code chosen in collectFields,
     * the mapped apiName, and, for model or list fields, the element classes.
     */
    public static final class ParcelFieldInfo implements Comparable {

        public final int type;
        public final String name;
        public final String apiName;
        public final Field field;
        public final Class[] listTypes;

        public ParcelFieldInfo(String _name, int _type, String _apiName,
                               Field _field, Class[] _listTypes) {
            super();
            this.name = _name;
            this.type = _type;
            this.apiName = _apiName;
            this.field = _field;
            this.listTypes = _listTypes;
            // Private fields are read and written through this Field, so access checks are
            // switched off once here rather than on every get or set.
            this.field.setAccessible(true);
        }


        /**
         * Name order is the only ordering, and it fixes the byte layout of every parcel, so
         * reading and writing agree without storing field names.
         */
        public int compareByName(ParcelFieldInfo other) {
            return this.name.compareTo(other.name);
        }

        @Override
        public int compareTo(Object another) {
            return compareByName((ParcelFieldInfo) another);
        }

    }

    /**
     * Per-class description of what gets parcelled; readFieldsFrom and writeFields both walk the
     * same sorted fields array, which keeps the two sides aligned.
     */
    public static final class ParcelSchema {

        private String className;
        private ParcelFieldInfo[] fields;

        public ParcelSchema(Class clazz) {
            this.className = clazz.getName();
            this.fields = collectFieldInfos(clazz);
        }

        /**
         * Walks from the given class up through each superclass until getSuperclass returns null,
         * so inherited annotated fields are included.
         */
        private ParcelFieldInfo[] collectFieldInfos(Class clazz) {
            List<ParcelFieldInfo> fields = new ArrayList<>();

            while (clazz != null) {
                collectFields(clazz, fields);
                clazz = clazz.getSuperclass();
            }

            // Collections.sort is stable, so if a subclass and a superclass both declare a field
            // with the same name, the subclass's field, collected first, stays first.
            Collections.sort(fields);

            ParcelFieldInfo[] a = new ParcelFieldInfo[fields.size()];
            fields.toArray(a);
            return a;
        }

        /**
         * Any field without ParcelField is skipped, including ParcelModel's own schema field; an
         * annotated field of a type not handled below makes the schema constructor throw.
         */
        private void collectFields(Class clazz, List<ParcelFieldInfo> fields) {
            // 收集不同类型的FIELD
            Field[] declaredFields = clazz.getDeclaredFields();
            for (Field field : declaredFields) {
                if (field.getAnnotation(ParcelField.class) == null) {
                    continue;
                }

                Class<?> fieldType = field.getType();
                String name = field.getName();
                String apiName = field.getAnnotation(ParcelField.class)
                        .apiField();
                // The code chosen here is the key for the switches in readFieldsFrom and
                // writeFields, so changing a value means changing all three places.
                int type = 0;
                Class<?>[] listType = null;
                if (fieldType == int.class) {
                    type = 0;
                } else if (fieldType == float.class) {
                    type = 1;
                } else if (fieldType == double.class) {
                    type = 2;
                } else if (fieldType == long.class) {
                    type = 3;
                } else if (fieldType == String.class) {
                    type = 4;
                } else if (fieldType == short.class) {
                    type = 5;
                } else if (fieldType == char.class) {
                    type = 6;
                } else if (fieldType == byte.class) {
                    type = 7;
                } else if (fieldType == boolean.class) {
                    type = 8;
                } else if (ParcelModel.class.isAssignableFrom(fieldType)) {
                    listType = new Class[1];
                    listType[0] = fieldType;
                    type = 9;
                } else if (fieldType == List.class) {
                    type = 10;
                    // 获取列表元素的类型
                    Type genericType = field.getGenericType();
                    if (genericType instanceof ParameterizedType) {
                        Type[] listTypes = ((ParameterizedType) genericType)
                                .getActualTypeArguments();
                        listType = new Class[listTypes.length];
                        for (int i = 0, n = listTypes.length; i < n; i++) {
                            listType[i] = (Class<?>) listTypes[i];
                        }
                    }
                } else {
                    throw new IllegalArgumentException(
                            "Unsupport field type, field:" + field + " type:" + fieldType);
                }

                // 未指定 apiField 时使用字段名
                if ("#sameAsName#".equals(apiName)) {
                    apiName = name;
                }

                ParcelFieldInfo info = new ParcelFieldInfo(name, type,
                        apiName, field, listType);

                fields.add(info);
            }
        }

        // 从 Parcel 中读取数据对象
        public ParcelModel readFieldsFrom(Parcel in, ParcelModel dst) {
            // With a null parcel or target nothing is read, and dst comes back as passed, possibly
            // null.
            if (in == null || dst == null) {
                return dst;
            }

            // Expects the class name to have been consumed already, as readFromParcel does before
            // calling here.
            try {
                // 这个对象下面的所有字段都是按照名称字典序列化的
                for (ParcelFieldInfo info : fields) {
                    switch (info.type) {
                        case 7: // byte
                            info.field.setByte(dst, in.readByte());
                            break;
                        case 5: // short
                            // short and char were written with writeInt, so they are read as int
                            // and narrowed back.
                            info.field.setShort(dst, (short) in.readInt());
                            break;
                        case 8: // boolean
                            // Booleans travel as one byte; any value other than 1 reads as false.
                            info.field.setBoolean(dst, in.readByte() == 1);
                            break;
                        case 6: // char
                            info.field.setChar(dst, (char) in.readInt());
                            break;
                        case 0: // int
                            info.field.setInt(dst, in.readInt());
                            break;
                        case 1: // float
                            info.field.setFloat(dst, in.readFloat());
                            break;
                        case 3: // long
                            info.field.setLong(dst, in.readLong());
                            break;
                        case 2: // double
                            info.field.setDouble(dst, in.readDouble());
                            break;
                        case 4: // String
                            info.field.set(dst, in.readString());
                            break;
                        case 9: // ParcelModel
                            // readParcelable resolves the nested class with ParcelModel's class
                            // loader; a null written by writeParcelable reads back as null.
                            ParcelModel obj = (ParcelModel) in.readParcelable(ParcelModel.class.getClassLoader());
                            info.field.set(dst, obj);
                            break;
                        case 10: // List
                            // A list with no usable element type, or an element type other than
                            // String or a model, leaves the field as it was; writeFields throws
                            // for those cases instead.
                            if (info.listTypes != null
                                    && info.listTypes.length == 1) {
                                Class<?> elemType = info.listTypes[0];
                                if (elemType == String.class) {
                                    ArrayList<String> elems = new ArrayList<>();
                                    in.readStringList(elems);
                                    info.field.set(dst, elems);
                                } else if (ParcelModel.class.isAssignableFrom(elemType)) {
                                    ArrayList<ParcelModel> elems = new ArrayList<>();
                                    // Each element is rebuilt through CREATOR, which expects a
                                    // class name in front of every element; writeToParcel puts it
                                    // there when writeTypedList writes the list.
                                    in.readTypedList(elems, ParcelModel.CREATOR);
                                    info.field.set(dst, elems);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            }
            return dst;
        }

        /**
         * Builds a debug string of every schema field in name order; for example, fields a=1 and
         * b="x" give {a:1,b:x,} with a trailing comma, and a null object gives null.
         */
        public String toStringOf(ParcelModel obj) {
            if (obj == null) {
                return null;
            }

            StringBuilder b = new StringBuilder();
            b.append('{');
            try {
                for (ParcelFieldInfo info : this.fields) {
                    b.append(info.name).append(':')
                            .append(info.field.get(obj)).append(',');
                }
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            b.append('}');

            return b.toString();
        }

        // 写入数据对象
        public void writeFields(Parcel out, ParcelModel obj, int flags) {
            // The class name goes first so readFromParcel can pick the concrete subclass before
            // any field is read.
            out.writeString(className);
            try {
                // 这个对象下面的所有字段都是按照名称字典序列化的
                for (ParcelFieldInfo info : fields) {
                    switch (info.type) {
                        case 7: // byte
                            out.writeByte(info.field.getByte(obj));
                            break;
                        case 5: // short
                            // short is widened to an int, the form in which readFieldsFrom reads
                            // it back.
                            out.writeInt(info.field.getShort(obj));
                            break;
                        case 8: // boolean
                            out.writeByte((byte) (info.field.getBoolean(obj) ? 1
                                    : 0));
                            break;
                        case 6: // char
                            out.writeInt(info.field.getChar(obj));
                            break;
                        case 0: // int
                            out.writeInt(info.field.getInt(obj));
                            break;
                        case 1: // float
                            out.writeFloat(info.field.getFloat(obj));
                            break;
                        case 3: // long
                            out.writeLong(info.field.getLong(obj));
                            break;
                        case 2: // double
                            out.writeDouble(info.field.getDouble(obj));
                            break;
                        case 4: // String
                            out.writeString((String) info.field.get(obj));
                            break;
                        case 9: // ParcelModel
                            // writeParcelable calls the nested object's writeToParcel, which
                            // writes that object's own class name ahead of its fields.
                            out.writeParcelable((ParcelModel) info.field
                                            .get(obj),
                                    flags);
                            break;
                        case 10: // List
                            // 此处仅支持 String 或 ParcelModel 的 List
                            if (info.listTypes != null
                                    && info.listTypes.length == 1) {
                                Class<?> elemType = info.listTypes[0];
                                if (elemType == String.class) {
                                    out.writeStringList((List<String>) info.field
                                            .get(obj));
                                } else if (ParcelModel.class.isAssignableFrom(elemType)) {
                                    // Each element goes through its own writeToParcel, so every
                                    // element carries its class name and may be a different model
                                    // subclass.
                                    out.writeTypedList((List<? extends Parcelable>)info.field.get(obj));
                                } else {
                                    throw new RuntimeException("Unsupport list element type:" + elemType);
                                }
                            } else {
                                // A raw List field, whose listTypes is null, reaches this branch,
                                // so it fails when written rather than when the schema is built.
                                throw new RuntimeException("Unsupport list type:" + info.listTypes);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Shared by all instances and keyed by runtime class, so reflection over a class happens once;
     * entries are never removed.
     */
    private static HashMap<Class, ParcelSchema> schemaCache = new HashMap<>();

    @Retention(RetentionPolicy.RUNTIME)
    public @interface ParcelField {
        /**
         * The default is a marker string that collectFields replaces with the field's own name.
         */
        public String apiField() default "#sameAsName#";
    }

    /**
     * Cached per instance after the first lookup; because it is unannotated, it is never parcelled
     * itself.
     */
    private ParcelSchema schema; // 注意, 这里没有标注 ParcelField 注解

    /**
     * Looks in this instance first, then in the shared cache, and builds and stores a schema only
     * when both miss.
     */
    private void ensureSchema() {
        if (schema == null) {
            Class clazz = getClass();
            schema = schemaCache.get(clazz);
            if (schema == null) {
                schema = new ParcelSchema(clazz);
                schemaCache.put(clazz, schema);
            }
        }
    }

    private static ParcelSchema schemaFor(Class clazz) {
        ParcelSchema schema = schemaCache.get(clazz);
        if (schema == null) {
            schema = new ParcelSchema(clazz);
            schemaCache.put(clazz, schema);
        }
        return schema;
    }


    /**
     * Reverses writeToParcel: an empty or null class name yields null; otherwise the named class
     * must extend ParcelModel and have an accessible no-argument constructor, or a
     * RuntimeException is thrown.
     */
    public static ParcelModel readFromParcel(Parcel in) {
        // 第一步读取对象的类名
        String className = in.readString();
        if (! TextUtils.isEmpty(className)) {
            try {
                // Passing false defers static initialization until newInstance, and the check
                // below runs first, so a class that is not a model is never instantiated.
                Class clazz = Class.forName(className, false, ParcelModel.class.getClassLoader());
                if (!ParcelModel.class.isAssignableFrom(clazz)) {
                    throw new RuntimeException("Not a ParcelModel class: " + className);
                }

                ParcelModel result = (ParcelModel) clazz.newInstance();
                schemaFor(clazz).readFieldsFrom(in, result);
                return result;
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        else {
            return null;
        }
    }

    /**
     * readTypedList in readFieldsFrom uses this creator; it routes through readFromParcel, so the
     * concrete class comes from the parcel, not from the declared element type.
     */
    public static final Parcelable.Creator<ParcelModel> CREATOR =
            new Parcelable.Creator<ParcelModel>() {

                @Override
                public ParcelModel createFromParcel(Parcel source) {
                    return readFromParcel(source);
                }

                @Override
                public ParcelModel[] newArray(int size) {
                    return new ParcelModel[size];
                }
            };

    @Override
    public int describeContents() {
        // Zero means no file descriptors are written.
        return 0;
    }

    // 调试性输出
    @Override
    public String toString() {
        // toString and writeToParcel both call ensureSchema first because schema stays null until
        // first use.
        ensureSchema();
        return schema.toStringOf(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ensureSchema();
        schema.writeFields(dest, this, flags);
    }
}
