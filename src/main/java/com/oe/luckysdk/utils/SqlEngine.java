/*
 * Maps Java objects to SQLite tables and runs the statements on one Android SQLiteDatabase. A
 * DBInfo fills a ColCollector with column names and values. SqlEngine turns collectors into
 * CREATE, INSERT, SELECT, UPDATE and DELETE text with ? placeholders, ANDing the template's query
 * columns into every WHERE, and DBImpl executes it. Rows come back through a ColResolver on the
 * open cursor, from which NewInstance or a ToPart builds each result. Rel_1_N and Rel_N_N present
 * one table as a keyed collection, adding key columns to each where collector and caching
 * single-row reads. The static context must be set before the database opens.
 */
package com.oe.luckysdk.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;

import com.oe.luckysdk.utils.SqlEngine.DBInfo.ColCollector;
import com.oe.luckysdk.utils.SqlEngine.DBInfo.ColResolver;
import com.oe.luckysdk.utils.SqlEngine.DBInfo.TableInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SqlEngine {
    private final static String TAG = SqlEngine.class.getSimpleName();

    /**
     * Application context that DBImpl.init uses to find the storage directory. It must be assigned
     * before the first getInstance() or new SqlEngine, or init fails with a NullPointerException.
     */
    public static Context context = null;

    // ----------------------------------------

    public static abstract class DBInfo<TYPE extends PortableORM> {
        /**
         * 生成Col字符串(常用于Create TABLE语句)
         * ps：Col("age", 1) => age INTEGER
         */
        public static <C_TYPE> String Col(String keyName, C_TYPE val) { return keyName + " " + toColType(keyName, val); }
        /**
         * 生成Index字符串(常用于INDEX语句)
         * ps：Index("ID", 1) => ID INTEGER
         */
        public static <C_TYPE> String Index(String keyName, C_TYPE val) { return keyName + " " + toColType(keyName, val); }

        // ----------------------------------------

        private static Object toSqlValue(Object arg) {
            // Only String, byte[], Double and Long pass through unchanged; every other accepted
            // type is turned into one of them, e.g. Float 1.5f becomes Double 1.5. A SqlColable is
            // unwrapped recursively, so its value goes through the same checks. Null matches no
            // instanceof test and so also ends in the IllegalArgumentException.
            if(arg instanceof String) {
                // Ok
            } else if(arg instanceof byte[]) {
                // Ok
            } else if(arg instanceof Double) {
                // Ok
            } else if(arg instanceof Long) {
                // Ok
            } else if(arg instanceof Byte) {
                // Byte, Short and Integer keep their sign, as execSQL binds and stores them, so
                // (byte)-1 matches a stored -1.
                arg = ((Byte) arg).longValue();
            } else if(arg instanceof Short) {
                arg = ((Short) arg).longValue();
            } else if(arg instanceof Integer) {
                arg = ((Integer) arg).longValue();
            } else if(arg instanceof Boolean) {
                arg = (Boolean) arg ? 1L : 0L;
            } else if(arg instanceof Float) {
                arg = ((Float) arg).doubleValue();
            } else if(arg instanceof SqlColable) {
                arg = toSqlValue(((SqlColable) arg).toSqlCol());
            } else {
                throw new IllegalArgumentException("Cannot parseColVal for { object: " + arg + " }");
            }

            return arg;
        }

        /**
         * Picks the SQLite column type from the runtime class of a sample value, not from any
         * declared field type. Integral numbers and Boolean give INTEGER, Float and Double REAL,
         * String TEXT and byte[] BLOB, and a SqlColable takes the type of its toSqlCol() value. A
         * null sample throws, so every column being defined needs a non-null value at that moment.
         */
        private static String toColType(String keyName, Object val) {
            String colType;
            if(val instanceof Byte ||
                    val instanceof Short ||
                    val instanceof Integer ||
                    val instanceof Long ||
                    val instanceof Boolean) {
                colType = "INTEGER";
            } else if(val instanceof Float ||
                    val instanceof Double) {
                colType = "REAL";
            } else if(val instanceof SqlColable) {
                colType = toColType(keyName, ((SqlColable)val).toSqlCol());
            } else if(val instanceof String) {
                colType = "TEXT";
            } else if(val instanceof byte[]) {
                colType = "BLOB";
            } else {
                throw new IllegalArgumentException("Cannot parseColType for { key: " + keyName +
                        ", object: " + val + " }");
            }

            return colType;
        }


        // ---------------------------------------- TableInfo ----------------------------------------

        public static class TableInfo {
            /** "数据表"的名称 **/
            public String tableName = "";

            /** "数据表"的主键 **/
            public String[] priKeys = new String[0];

            /**
             * Requires a non-null name and at least one primary key name. The array is kept by
             * reference, so later changes to it show through this TableInfo.
             */
            public TableInfo(String tblName, String[] priKeys) {
                if (tblName == null || priKeys == null || priKeys.length == 0)
                    throw new IllegalArgumentException("Cannot init TableInfo with tableName: " + tblName + ", cols: " + Arrays.toString(priKeys));

                this.tableName = tblName;
                this.priKeys = priKeys;
            }
        }


        // ---------------------------------------- ColCollector ----------------------------------------
        
        /** "列收集器"，SqlEngine将会通过"列收集器"收集相关的参数，形成最终的数据库语句 **/
        public static class ColCollector {
            /**
             * Column names joined by commas in insertion order, e.g. "ID,NAME". Position i here
             * pairs with args.get(i), and every method that splits on commas relies on that
             * pairing, so a key must never contain a comma.
             */
            protected String keys = "";
            /**
             * Column values, one per key and in the same order. A null entry is accepted by
             * execSQL statements but rejected by toColType, by GetStringArgs and by rawQuery's
             * toSqlValue.
             */
            protected List<Object> args = new ArrayList<>();

            public ColCollector() {}

            /**
             * Fixed run of "?," placeholders that GetReplacementStr cuts from; no list longer than
             * the number of ? in this string can be produced.
             */
            private static final String replaceStr = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";
            public static String GetReplacementStr(int count) {
                // Takes the first 2*count-1 characters, so count 3 gives "?,?,?" (five
                // characters). count must be at least 1, because 0 asks for substring(0, -1), and
                // at most the number of ? in replaceStr; outside that range substring throws
                // StringIndexOutOfBoundsException.
                return replaceStr.substring(0, (count * 2) - 1);
            }

            public static List<String> GetStringArgs(List<Object> args) {
                // Renders each argument as text. SqlColable values are unwrapped until a plain
                // value remains, a byte[] becomes an X'...' blob literal built by
                // Hex.encodeHexStr, and anything else uses toString(), so Long 5 gives "5". A null
                // argument throws NullPointerException at toString().
                List<String> re = new ArrayList<>(args.size());

                for(Object arg : args) {
                    while(arg instanceof SqlColable) {
                        arg = ((SqlColable) arg).toSqlCol();
                    }

                    String s_arg;
                    if(arg instanceof byte[]) {
                        s_arg = "X'" + Hex.encodeHexStr((byte[]) arg) + "'";
                    } else {
                        s_arg = arg.toString();
                    }

                    re.add(s_arg);
                }

                return re;
            }

            public static String[] GetStringArgs(Object[] args) {
                // Same conversion as the List overload, written into an array of the same length;
                // a change to one overload's rules has to be made in the other as well.
                String[] re = new String[args.length];
                int i = 0;
                for(Object arg : args) {
                    while(arg instanceof SqlColable) {
                        arg = ((SqlColable) arg).toSqlCol();
                    }

                    String s_arg;
                    if(arg instanceof byte[]) {
                        s_arg = "X'" + Hex.encodeHexStr((byte[]) arg) + "'";
                    } else {
                        s_arg = arg.toString();
                    }

                    re[i++] = s_arg;
                }

                return re;
            }

            // ----------------------------------------

            /** 添加列 **/
            public ColCollector Add(ColCollector collector) {
                // Appends another collector's columns after this one's. A null or empty collector
                // is ignored, which lets callers pass an optional where collector straight
                // through. The comma is only inserted when this side already has keys, so "" plus
                // "a,b" gives "a,b" and "ID" plus "a,b" gives "ID,a,b". The other collector is
                // left unchanged.
                if(collector != null && ! collector.IsEmpty()) {
                    if (keys.length() > 0) keys += ",";
                    keys += collector.keys;

                    args.addAll(collector.args);
                }

                return this;
            }

            /** 添加列 **/
            public ColCollector Add(String key, Object val) {
                // Tests the key string rather than args, so the first column never gets a leading
                // comma. Duplicate keys are not detected and simply appear twice in every
                // statement built from this collector.
                if (! keys.equals("")) keys += ",";

                keys += key;
                args.add(val);

                return this;
            }

            /** 方便函数，以col.toSqlCol()的值添加列 **/
            public ColCollector AddVk(SqlColable col, String key) {
                // Stores the converted value, so later readers of args see the plain column value
                // instead of the wrapper.
                return Add(key, col.toSqlCol());
            }
            /** 方便函数，col为SqlColable时以col.toSqlCol()的值添加列 **/
            public ColCollector AddVk(Object col, String key) {
                // Dispatches at run time, because a caller holding the value as Object always
                // reaches this overload at compile time.
                if(col instanceof SqlColable) {
                    return AddVk((SqlColable)col, key);
                } else {
                    return Add(key, col);
                }
            }

            /** 清空 **/
            public void Clear() {
                // Resets keys and args together so they stay paired; batchInsert relies on this to
                // reuse one collector for every row.
                keys = "";
                args.clear();
            }

            /** 获取args **/
            public List<Object> GetArgs() {
                return args;
            }

            /**
             * 获取"列定义字符串"( GetDefineStr()返回"keys"的定义部分[ eg:`ID INTEGER,VALUE BLOB` ] 主要用于create table )
             * priKeys=主键
             */
            public String GetDefineStr(String[] priKeys) {
                // Splits keys and pairs each with the type of the matching arg, so keys "ID,DATA"
                // with args [1L, byte[]] give "ID INTEGER,DATA BLOB". The collector must hold at
                // least one column, since splitting "" yields one empty key with no arg at index
                // 0.
                String[] keyArr = keys.split(",");
                String re = "";
                for (int i = 0; i < keyArr.length; i++) {
                    String key = keyArr[i];
                    if (re.equals(""))
                        re += key + " " + toColType(key, args.get(i));
                    else
                        re += "," + key + " " + toColType(key, args.get(i));
                }

                // Arrays.toString gives "[A, B]" for priKeys {A, B}; cutting the brackets leaves
                // "A, B", so the result ends in ", PRIMARY KEY(A, B)". Null or an empty array, as
                // addMissingColumns passes, leaves the key clause out.
                if(priKeys != null && priKeys.length > 0 ) {
                    re += ", ";
                    String s_priKey = Arrays.toString(priKeys);
                    s_priKey = s_priKey.substring(1, s_priKey.length() - 1);
                    re += "PRIMARY KEY(" + s_priKey + ")";
                }

                return re;
            }

            public String GetJsonInnerString() {
                String re = "";
                String[] kArr = keys.split(",");
                for(int i = 0; i < kArr.length; ++i) {
                    String k = kArr[i];
                    if(re.equals(""))
                        re += k + ":" + args.get(i);
                    else
                        re += "," + k + ":" + args.get(i);
                }
                return re;
            }

            /** 获取"字段数组" **/
            public String[] GetKeys() {
                // Splitting an empty collector gives a one-element array holding "", not an empty
                // array.
                return keys.split(",");
            }

            /**
             * Joins key:value pairs with commas using each value's toString(), e.g. "ID:1,NAME:x".
             * Values are neither quoted nor escaped, and a byte[] prints as its array type and
             * hash code rather than its contents.
             */
            public String GetObjInnerString() {
                String re = "";
                String[] kArr = keys.split(",");
                for(int i = 0; i < kArr.length; ++i) {
                    String k = kArr[i];
                    if(re.equals(""))
                        re += k + ":" + args.get(i);
                    else
                        re += "," + k + ":" + args.get(i);
                }
                return re;
            }

            /** 获取"?,?,..."等用于sqlite预编译的参数字符串 **/
            public String GetReplacementStr() {
                // The placeholder count follows args.size(), which equals the key count while the
                // pairing holds; an empty collector makes GetReplacementStr throw.
                return GetReplacementStr(args.size());
            }

            /** 获取"key=?,key=?,..."等用于update预编译的参数字符串 **/
            public String GetSetStr() {
                // Turns keys "a,b" into "a=?,b=?". Placeholders are filled in key order, so the
                // SET values must come first in the bound argument array, which is how Update and
                // UpdateFields arrange them.
                String re = keys.replace(",", "=?,") + "=?";
                return re;
            }

            public List<String> GetStringArgs() {
                return GetStringArgs(args);
            }

            /** 获取"key=? AND key=?,..."等用于sqlite Where语句预编译的参数字符串 **/
            public String GetWhereStr() {
                // Turns keys "a,b" into "a=? AND b=?"; only equality tests come out of this. An
                // empty collector gives just "=?", so callers need at least one column.
                String re = keys.replace(",", "=? AND ") + "=?";
                return re;
            }

            // ----------------------------------------

            /** 该"列收集器"是否为空 ( 当前列数 <= 0 ) **/
            public boolean IsEmpty() {
                // Emptiness is judged by args; Add(ColCollector) and buildWhere use this test to
                // skip a collector.
                return args.size() == 0;
            }

            /** 获取该"列收集器"的列数 **/
            public int size() {
                return args.size();
            }

            @Override
            public String toString() {
                return "{ keys: " + keys + " args: " + args + "}";
            }
        }


        // ---------------------------------------- ColResolver ----------------------------------------
        
        /**
         * "读列器"
         * ColResolver可以使DBInfo在不知道数据表的字段如何散列时仍然能生成对象
         */
        public static class ColResolver {
            /**
             * Cursor whose current row Get reads. The resolver never moves it, so one resolver
             * serves every row while the caller advances the cursor.
             */
            private Cursor cursor;
            /**
             * Leaves cursor null, for which Exist returns false.
             */
            protected ColResolver() {}
            public ColResolver(Cursor cursor) {
                if(cursor == null)
                    throw new IllegalArgumentException("Please init ColResolver with valid cursor: " + cursor);

                this.cursor = cursor;
            }

            public static <F_TYPE> F_TYPE Get(String key, F_TYPE colDef, Cursor cursor) {
                // Returns colDef unchanged, with a warning, when the column is missing or SQL
                // NULL. Otherwise the getter is chosen from the SQL type of colDef, so colDef
                // supplies both the fallback and the read type and must not be null. For example
                // colDef 0L on an INTEGER column holding 42 returns Long 42, while colDef 0
                // returns Integer 42.
                F_TYPE re = colDef;

                int col_idx = cursor.getColumnIndex(key);
                if(col_idx < 0) {
                    Log.w(TAG, "Field not exist: " + key + ", in cursor: " + cursor);
                    return re;
                }

                if(cursor.isNull(col_idx)) {
                    Log.w(TAG, "Field is null: " + key + ", in cursor: " + cursor);
                    return re;
                }

                Object val = null;
                // colType throws IllegalArgumentException for an unsupported colDef before any
                // value is read.
                switch (colType(key, colDef)) {
                    case "INTEGER": {
                        // Within INTEGER the exact class of colDef picks the getter, so the value
                        // read has the same class as colDef and the cast below holds.
                        if(colDef instanceof Integer) {
                            val = cursor.getInt(col_idx);
                        } else if(colDef instanceof Long) {
                            val = cursor.getLong(col_idx);
                        } else if(colDef instanceof Short) {
                            val = cursor.getShort(col_idx);
                        } else if(colDef instanceof Byte) {
                            // Byte columns are read as a short and narrowed, so a stored 255 also
                            // reads as -1.
                            val = (byte)cursor.getShort(col_idx);
                        } else if(colDef instanceof Boolean) {
                            // Any non-zero value reads as true, matching the 1 and 0 that
                            // toSqlValue writes for Boolean.
                            val = cursor.getShort(col_idx) != 0;
                        } else if(colDef instanceof SqlColable) {
                            // A wrapped default is read as the type of its column value.
                            val = Get(key, ((SqlColable) colDef).toSqlCol(), cursor);
                        }
                        break;
                    }
                    // Reached by String defaults and by SqlColable defaults whose column value is
                    // a String; the wrapper is filled after the switch.
                    case "TEXT": {
                        val = cursor.getString(col_idx);
                        break;
                    }
                    case "REAL": {
                        // A Float default gets getFloat so the result stays a Float. Double
                        // defaults, and SqlColable defaults whose column value is a Float, read as
                        // Double.
                        val = colDef instanceof Float ? (Object) cursor.getFloat(col_idx) : cursor.getDouble(col_idx);
                        break;
                    }
                    case "BLOB": {
                        val = cursor.getBlob(col_idx);
                        break;
                    }
                }

                // For a SqlColable default, the value read is handed to fromSqlCol of colDef
                // itself and colDef is returned. The return of fromSqlCol is not used, so the
                // caller's default object is updated in place and should not be shared between
                // reads.
                if(val != null) {
                    if(re instanceof SqlColable) {
                        ((SqlColable)re).fromSqlCol(val);
                    } else {
                        // Unchecked cast; it holds because every branch above yields the same
                        // class as colDef.
                        re = (F_TYPE) val;
                    }
                }

                return re;
            }

            // ----------------------------------------

            protected static String colType(String key, Object colDef) {
                return toColType(key, colDef);
            }

            /**
             * 判断指定的字段是否存在
             */
            public boolean Exist(String key) {
                // Checks only that the result set has the column; the current row's value is not
                // looked at.
                boolean re = (cursor != null && cursor.getColumnIndex(key) >= 0);

                return re;
            }

            /**
             * 以"FieldName"提取出"Object"
             * 当该"Field"不存在或为空时返回"colDef"
             * @param key 字段名
             * @param colDef 初始值
             */
            public <F_TYPE> F_TYPE Get(String key, F_TYPE colDef) {
                // Delegates to the static Get with the wrapped cursor, so missing or NULL columns
                // fall back to colDef.
                F_TYPE re = Get(key, colDef, cursor);
                return re;
            }

            // ----------------------------------------

            @Override
            public String toString() {
                return "{ cursor: " + cursor + " }";
            }
        }


        // ---------------------------------------- DBInfo ----------------------------------------


        private TableInfo tableInfo;

        /**
         * Computes GetTableInfo() on first use and keeps it in tableInfo for this DBInfo instance;
         * later changes to what GetTableInfo returns are not picked up by this instance.
         */
        TableInfo cachedTableInfo() {
            TableInfo re;
            if(tableInfo != null) {
                re = tableInfo;
            } else {
                re = GetTableInfo();
                tableInfo = re;
            }

            return re;
        }

        /**
         * Returns the shared engine, which creates it and opens its database on first use.
         */
        public SqlEngine GetEngine() {
            return SqlEngine.getInstance();
        }

        /** 生成一个新的实例 **/
        public abstract TYPE NewInstance(ColResolver cursor);

        // ----------------------------------------

        public abstract TableInfo GetTableInfo(); // have priKeys.

        /**
         * 获取所有的Col
         * 用于SQL -> TABLE的建立
         * 用于DBTable的Insert 和 Update
         */
        public void GetAllCols(ColCollector collector) {
            // Passes pri and entry both true; what the two flags select is decided by each
            // subclass's GetCols, and DBExtInfo shows one reading of them.
            GetCols(collector, true, true);
        }

        /**
         * 获取主要的Col
         */
        public void GetPriCols(ColCollector collector) {
            GetCols(collector, true, false);
        }

        /**
         * 获取所有的查询字段
         * 用于DBTable的查询
         */
        public void GetQueryCols(ColCollector collector) {
            // Both flags false. The engine ANDs these columns into the WHERE clause of Select,
            // SelectPart, SelectFields, Count, Delete, Update and UpdateFields, so a template's
            // query columns act as a fixed filter on every such call.
            GetCols(collector, false, false);
        }

        /**
         * Implementations append to keySet with ColCollector.Add instead of clearing it, because
         * DBExtInfo and the engine build one collector from several calls.
         */
        public abstract void GetCols(ColCollector keySet, boolean pri, boolean entry);
    }


    // ---------------------------------------- DBExtInfo ----------------------------------------


    public static abstract class DBExtInfo<TYPE extends PortableORM, MASTER extends PortableORM<MASTER>> extends DBInfo<TYPE> {
        public DBExtInfo(MASTER master) {
            this.master = master;
            // Takes the primary key names from the master's table, so the extension table is keyed
            // by the same columns. This calls the master's uncached GetTableInfo at construction.
            priKeys = this.master.dbInfo().GetTableInfo().priKeys;
        }

        protected MASTER master;
        protected String[] priKeys;

        /**
         * 通过"MASTER"获取"EXT"的"Cols"
         * @param colKV
         */
        public abstract void GetCols(ColCollector colKV);

        @Override
        public void GetCols(ColCollector keySet, boolean pri, boolean entry) {
            // Asks the master with the given pri and entry false, then appends this extension's
            // own columns only when entry is true. So GetAllCols yields master columns followed by
            // extension columns, and GetQueryCols yields only the master's.
            master.dbInfo().GetCols(keySet, pri, false);
            if(entry) {
                GetCols(keySet);
            }
        }

        /** 获取"EXT"的表名 **/
        public abstract String GetTableName();

        /**
         * 获取TableInfo
         */
        @Override
        public TableInfo GetTableInfo() {
            // Builds a fresh TableInfo on each call from GetTableName() and the master's key
            // names; cachedTableInfo keeps the first one it gets.
            return new TableInfo(GetTableName(), priKeys);
        }

        @Override
        public TYPE NewInstance(ColResolver cursor) {
            // Routes the one-argument form to the two-argument one, passing the master held since
            // construction.
            return NewInstance(master, cursor);
        }

        /** 生成一个新的"EXT"的实例 **/
        public abstract TYPE NewInstance(MASTER master, ColResolver cursor);
    }


    // ---------------------------------------- PortableORM ----------------------------------------
    
    /** 所有"数据对象"的基类 **/
    public static abstract class PortableORM <TYPE extends PortableORM> extends Base.SelfTyped<TYPE> {
        /**
         * Holds the DBInfo only weakly. dbInfo() asks GetDBInfo() again whenever the reference has
         * been cleared, so GetDBInfo must be cheap and correct to call many times.
         */
        private WeakReference<DBInfo<TYPE>> infoRef = new WeakReference<>(null);

        // ---------------------------------------- 方便函数(Table Init) ----------------------------------------
        
        /** 在数据库中删除当前"数据对象"对应的表 **/
        public void DropTable() {
            // Uses the uncached GetTableInfo and the shared engine; DROP TABLE IF EXISTS makes a
            // missing table a no-op.
            TableInfo tblInfo = dbInfo().GetTableInfo();

            Log.i(TAG, "Dropping table: " + tblInfo.tableName);

            SqlEngine eng = SqlEngine.getInstance();
            eng.Drop(tblInfo.tableName);
        }

        /** 在数据库中创建当前"数据对象"对应的表 **/
        public void InitTable() {
            // Create defines the table from this object's current column values, so every column
            // value must be non-null here. On an existing table only the missing columns are
            // added.
            TableInfo tblInfo = dbInfo().GetTableInfo();

            Log.i(TAG, "Initing table: " + tblInfo.tableName);

            SqlEngine eng = SqlEngine.getInstance();
            eng.Create(tblInfo.tableName, this);
        }
        
        /**
         * Does nothing unless a subclass overrides it.
         */
        public void Upgrade(int oldVersion, int newVersion) {}

        // ---------------------------------------- ToString ----------------------------------------

        /** 获取"JSON字符串" **/
        public String toJsonString() {
            DBInfo<TYPE> info = dbInfo();
            DBInfo.ColCollector collector = new DBInfo.ColCollector();
            info.GetAllCols(collector);
            return collector.GetObjInnerString();
        }

        /** 获取"对象字符串" **/
        public String toObjString() {
            // Collects all columns into a throwaway collector and formats them as key:value pairs,
            // e.g. "ID:1,NAME:x".
            DBInfo<TYPE> info = dbInfo();
            DBInfo.ColCollector collector = new DBInfo.ColCollector();
            info.GetAllCols(collector);
            return collector.GetObjInnerString();
        }

        @Override
        public String toString() {
            // Wraps toObjString in braces, giving "{ID:1,NAME:x}". It goes through dbInfo and
            // GetAllCols, so it fails whenever those fail.
            return "{" + toObjString() + "}";
        }

        // ---------------------------------------- DBInfo ----------------------------------------

        /** 子类必须实现**/
        public abstract DBInfo<TYPE> GetDBInfo();

        DBInfo<TYPE> dbInfo() {
            DBInfo<TYPE> cached = infoRef.get();
            if(cached == null) {
                cached = GetDBInfo();
                infoRef = new WeakReference<>(GetDBInfo());
            }

            return cached;
        }
    }


    // ---------------------------------------- Callbacks ----------------------------------------

    /** 通过"Applier"调用结果判断是否"终止操作" **/
    public interface Applier<TYPE> { public boolean apply(TYPE val); }
    /** "Filter"判断是否"值复合过滤条件" **/
    public interface Filter<TYPE> { public boolean filter(TYPE val); }
    /** "Mapper"将值映射为其他值 **/
    public interface Mapper<TYPE, RET> { public RET map(TYPE val); }
    /** "Reducer"通过一系列的"数据对象"生成结果对象 **/
    public interface Reducer<TYPE, SUM> { public SUM reduce(TYPE val, SUM re); }

    // ---------------------------------------- RelationCollection ----------------------------------------
    
    /** "数据库关联"的基类 **/
    public static abstract class RelationCollection<OBJ extends PortableORM> {
        /**
         * Table name read once from the template's TableInfo. Subclasses pass it to the engine's
         * write calls, while Select and Count take the name from the template's DBInfo.
         */
        protected String tableName;
        /**
         * Row object whose DBInfo describes the table; its query columns filter every read, count
         * and delete done through this collection.
         */
        protected OBJ template;
        protected SqlEngine engine;

        protected RelationCollection(OBJ t) {
            if(t == null)
                throw new IllegalArgumentException("RelationCollection can not init with null template: " + t);

            // The table name and the engine are resolved once here from the template's DBInfo and
            // reused by all later calls.
            template = t;
            DBInfo<OBJ> info = t.dbInfo();
            tableName = info.GetTableInfo().tableName;
            engine = info.GetEngine();
        }

        // ----------------------------------------

        protected SqlEngine engine() { return engine; }

        // ----------------------------------------

        /** 通过"Filter"对"DBTable"数据进行过滤，"Applier"依次处理符合Filter的值，如果Applier.apply返回false则中止 **/
        @SuppressWarnings("unchecked")
        public void apply(Applier<OBJ> applier) {
            // Same as apply with no filter; iteration stops at the first element for which applier
            // returns false.
            apply(applier, null);
        }
        /** 通过"Filter"对"DBTable"数据进行过滤，"Applier"依次处理符合Filter的值，如果Applier.apply返回false则中止 **/
        public abstract void apply(Applier<OBJ> applier, Filter<OBJ> filter);
        /** 获取"DBTable"表的"size" **/
        public int size() { return engine().Count(template, null); }
        /** 获取"当前数据库关联"在"DBTable表中"的"size" **/
        public int size(DBInfo.ColCollector where, String groupBy) {
            // Counts rows matching the template's query columns plus where. groupBy is handed to
            // buildWhere as extra WHERE text, and -1 comes back only when the template yields no
            // DBInfo.
            return engine().Count(template, where, groupBy, null);
        }
        /** 获取"当前数据库关联"在"DBTable表中"的"size" **/
        public int size(DBInfo.ColCollector where, String groupBy, String countBy) {
            // A non-null countBy turns the count into COUNT(DISTINCT `countBy`).
            return engine().Count(template, where, groupBy, countBy);
        }
        /** 获取"当前数据库关联"在"DBTable表中"的"size" **/
        public int size(String countBy) {
            // Counts over the whole table as filtered by the template's query columns; a null
            // countBy counts rows.
            return engine().Count(template, countBy);
        }
        /** 将"DBTable表数据"过滤为映射后的"数据集" **/
        public <RET> List<RET> map(Mapper<OBJ, RET> mapper) {
            return map(mapper, null);
        }
        /** 将"DBTable表数据"过滤为映射后的"数据集" **/
        public abstract <RET> List<RET> map(Mapper<OBJ, RET> mapper, Filter<OBJ> filter);
        /** 将"DBTable表数据"通过"Applier"聚合为"结果对象" **/
        @SuppressWarnings("unchecked")
        public <SUM> SUM reduce(Reducer<OBJ, SUM> reducer, SUM re) {
            // Same as reduce with a null filter; Rel_1_N and Rel_N_N both throw
            // UnsupportedOperationException from the three-argument form.
            return reduce(reducer, re, null);
        }
        /** 将"DBTable表数据"通过"Applier"聚合为"结果对象" **/
        public abstract <SUM> SUM reduce(Reducer<OBJ, SUM> reducer, SUM re, Filter<OBJ> filter);
        /** 通过"filter"将"DBTable表数据"过滤为"数据集" **/
        public abstract List<OBJ> filter(Filter<OBJ> filter);
        /** 将"DBTable表数据"过滤为"数据集" **/
        public abstract List<OBJ> filter(String where);

    }


    // ---------------------------------------- Rel_1_N ----------------------------------------
    
    /** "单向数据库关联" **/
    public static abstract class Rel_1_N<ONE, MANY, OBJ extends PortableORM> extends RelationCollection<OBJ> {
        /**
         * Optional fixed key. When set, every where collector built by withManyKey gets oneKeyName
         * = oneValue, which scopes the collection to one owner.
         */
        private String oneKeyName;
        /**
         * Column that identifies an element within the collection; its values are also the cache
         * keys.
         */
        private String manyKeyName;
        private ONE oneValue = null;

        public Rel_1_N(String manyKeyName, OBJ template) {
            super(template);

            if(manyKeyName == null)
                throw new IllegalArgumentException("Rel_1_N(Rel_N) can not init with manyKey: " + manyKeyName + ", template: " + template);

            // Without a fixed key the collection spans every row that the template's query columns
            // allow.
            this.oneKeyName = null;
            this.manyKeyName = manyKeyName;
            this.oneValue = null;
        }

        public Rel_1_N(String oneKeyName, String manyKeyName, OBJ template, ONE oneValue) {
            super(template);

            // All three must be non-null, because withManyKey adds oneKeyName = oneValue whenever
            // oneKeyName is set.
            if(oneKeyName == null || manyKeyName == null || oneValue == null)
                throw new IllegalArgumentException("Rel_N_N can not init with oneKey: " + oneKeyName + ", manyKey: " + manyKeyName + ", oneV: " + oneValue + ", template: " + template);

            this.oneKeyName = oneKeyName;
            this.manyKeyName = manyKeyName;
            this.oneValue = oneValue;
        }

        private DBInfo.ColCollector withManyKey(MANY manyvalue, DBInfo.ColCollector where) {
            // Adds the scoping columns to where, creating a collector when none is given. A given
            // collector is changed in place, so the caller's where comes back holding the extra
            // keys. With where "x", oneKey "owner" = 7 and manyKey "id" = 3, the keys become
            // "x,owner,id" with args [x's value, 7, 3], and the engine later puts the template's
            // query columns before them.
            if(where == null) where = new DBInfo.ColCollector();

            if(this.oneKeyName != null) where.Add(this.oneKeyName, this.oneValue);
            // A null manyvalue leaves the element key out, which is how getAll and clear address
            // every element of the owner.
            if(manyvalue != null) where.Add(this.manyKeyName, manyvalue);
            return where;
        }

        // ----------------------------------------

        public String oneKey() { return this.oneKeyName; }
        public String manyKey() { return this.manyKeyName; }

        // ----------------------------------------
        private Util.ValueCache<MANY, OBJ> cache = new Util.ValueCache<>(30 * 1000L, 128, new Util.ValueCache.Getter<MANY, OBJ >() {
            // The getter holds the relation only through a weak reference and returns null once
            // the relation has been collected.
            WeakReference<Rel_1_N<ONE, MANY, OBJ>> ref = new WeakReference<Rel_1_N<ONE, MANY, OBJ>>(Rel_1_N.this);

            @Override
            public OBJ get(MANY key, OBJ loading, long reloadCount) {
                Rel_1_N<ONE, MANY, OBJ> rel_1_n = ref.get();
                if(rel_1_n == null) return null;

                // Loads one element by its many-key value through SelectSingle with the owner
                // scope added; a missing row yields null and is logged.
                DBInfo.ColCollector cols = rel_1_n.withManyKey(key, null);
                OBJ re = engine().SelectSingle(rel_1_n.template, cols);
                if(re != null) {
                    Log.d(TAG, "Cache SQL Rel_1_N done: " + rel_1_n.tableName + " :" + key);
                } else {
                    Log.d(TAG, "Cache SQL Rel_1_N fail: " + rel_1_n.tableName + " :" + key);
                }

                return re;
            }
        });

        // ----------------------------------------

        private static <SQL_TYPE> SQL_TYPE resolveField(String field_name, SQL_TYPE defValue, DBInfo.ColResolver cur) {
            // Reads one named column with defValue as both fallback and type guide, following
            // ColResolver.Get.
            SQL_TYPE re = cur.Get(field_name, defValue);
            return re;
        }

        @SuppressWarnings("unchecked")
        public <VALUE_TYPE> VALUE_TYPE getField(MANY manyKeyValue, String fieldName, VALUE_TYPE defaultValue) {

            // distinct true makes SelectFields keep only the first row, so the value comes from
            // the first match and defaultValue covers the no-match case.
            DBInfo.ColCollector collector = withManyKey(manyKeyValue, null);
            List<VALUE_TYPE> re = engine().SelectFields(template, collector, fieldName, (ToPart<VALUE_TYPE>) cur -> resolveField(fieldName, defaultValue, cur), true);
            return re.size() > 0 ? re.get(0) : defaultValue;
        }
        @SuppressWarnings("unchecked")
        public <VALUE_TYPE> List<VALUE_TYPE> getFields(MANY manyKeyValue, String fieldName, ToPart<VALUE_TYPE> toPart) {

            // Keeps every matching row; toPart decides how a row becomes a value, and fillParts
            // drops null results.
            DBInfo.ColCollector collector = withManyKey(manyKeyValue, null);
            return engine().SelectFields(template, collector, fieldName, toPart, false);
        }

        // ----------------------------------------
        @SuppressWarnings("unchecked")
        public List<OBJ> get(DBInfo.ColCollector where) { return engine().Select(template, withManyKey(null, where), false); }
        /**
         * These read forms all go through withManyKey, so the caller's where collector is extended
         * in place with the owner key, and with the element key when one is given. Passing the
         * same collector again repeats those columns.
         */
        @SuppressWarnings("unchecked")
        public List<OBJ> get(DBInfo.ColCollector where, boolean distinct) { return engine().Select(template, withManyKey(null, where), distinct); }
        @SuppressWarnings("unchecked")
        public List<OBJ> getAll(DBInfo.ColCollector where, String groupBy) { return engine().Select(template, withManyKey(null, where), groupBy, false); }
        @SuppressWarnings("unchecked")
        public List<OBJ> getAll(DBInfo.ColCollector where, String groupBy, boolean distinct) { return engine().Select(template, withManyKey(null, where), groupBy, distinct); }
        /**
         * Reads the owner's whole set, or every row the template allows when no owner key was set.
         */
        @SuppressWarnings("unchecked")
        public List<OBJ> getAll() { return engine().Select(template, withManyKey(null, null), false); }
        @SuppressWarnings("unchecked")
        public List<OBJ> getAll(boolean distinct) { return engine().Select(template, withManyKey(null, null), distinct); }
        @SuppressWarnings("unchecked")
        public List<OBJ> get(MANY manyKeyValue, DBInfo.ColCollector where) { return engine().Select(template, withManyKey(manyKeyValue, where), false); }
        @SuppressWarnings("unchecked")
        public List<OBJ> get(MANY manyKeyValue, DBInfo.ColCollector where, boolean distinct) { return engine().Select(template, withManyKey(manyKeyValue, where), distinct); }
        // 此方式从"Cache"获取，数据可能过期
        @SuppressWarnings("unchecked")
        public OBJ get(MANY manyKeyValue) { if(manyKeyValue==null) return null; return cache.get(manyKeyValue); }
        /**
         * Scans getAll through apply and stops at the first element the applier accepts. Here true
         * means found, the reverse of apply's contract, and null means nothing matched.
         */
        public OBJ getFirst(Applier<OBJ> applier) { Holders.ValueHolder<OBJ> re = new Holders.ValueHolder<>(null);
            apply(val -> {
                if(applier.apply(val)) {
                    re.value = val;
                    // Returning false ends apply's loop right after the match.
                    return false;
                }
                return true;
            });
            return re.value;
        }
        // ----------------------------------------

        @SuppressWarnings("unchecked")
        public <VALUE_TYPE> List<VALUE_TYPE> keySet(MANY manyKeyValue, DBInfo.ColCollector where, String column, ToPart<VALUE_TYPE> toPart) {
            // Selects only the named column for the scoped rows and converts each row with toPart.
            // The list created here becomes the result, and null parts are kept.
            List<VALUE_TYPE> re = new ArrayList<>();
            return engine().SelectPart(template, new String[]{column}, withManyKey(manyKeyValue, where), null, toPart, re, false);
        }

        @SuppressWarnings("unchecked")
        public <VALUE_TYPE> List<VALUE_TYPE> keySet(MANY manyKeyValue, DBInfo.ColCollector where, String column, ToPart<VALUE_TYPE> toPart, boolean distinct) {
            List<VALUE_TYPE> re = new ArrayList<>();
            return engine().SelectPart(template, new String[]{column}, withManyKey(manyKeyValue, where), null, toPart, re, distinct);
        }

        @SuppressWarnings("unchecked")
        public List<MANY> keySet(ToPart<MANY> toPart, DBInfo.ColCollector where) {
            List<MANY> re = new ArrayList<>();
            // Returns the element key column for every row in the owner's scope, one entry per
            // row, duplicates included.
            return engine().SelectPart(template, new String[]{manyKeyName}, withManyKey(null, where), null, toPart, re, false);
        }

        // ----------------------------------------

        @SuppressWarnings("unchecked")
        public void apply(Applier<OBJ> applier, Filter<OBJ> filter) {
            // Loads the full set first, so the whole owner scope is in memory before the applier
            // runs. A false from applier ends the loop, and with a filter the applier sees only
            // the elements the filter accepts.
            List<OBJ> lst = getAll();
            if(filter == null) {
                for(OBJ obj : lst) {
                    if(! applier.apply(obj)) return;
                }
            } else {
                for(OBJ obj : lst) {
                    if(filter.filter(obj) && !applier.apply(obj)) return;
                }
            }
        }

        /**
         * !!! 在OBJ中不要使用 apply/filter/map/reduce/每次都获取getAll对性能影响非常大
         */
        public List<OBJ> filter(Filter<OBJ> filter) { throw new UnsupportedOperationException("not implement!"); }
        public List<OBJ> filter(String where) { throw new UnsupportedOperationException("not implement!"); }
        public <RET> List<RET> map(Mapper<OBJ, RET> mapper, Filter<OBJ> filter) { throw new UnsupportedOperationException("not implement!"); }
        public <SUM> SUM reduce(Reducer<OBJ, SUM> reducer, SUM re, Filter<OBJ> filter) { throw new UnsupportedOperationException("not implement!"); }

        // ----------------------------------------
        public boolean containsKey(MANY manyKeyValue) {
            // Tests through get, so the element is loaded and cached as a side effect; a null key
            // gives false.
            OBJ obj = get(manyKeyValue);
            return obj != null;
        }
        public boolean contains(MANY key) {
            OBJ obj = get(key);
            return obj != null;
        }

        // ----------------------------------------

        @SuppressWarnings("unchecked")
        public OBJ remove(MANY manyKeyValue) {
            // Reads the element first, through the cache, and drops the cache entry before
            // deleting. The DELETE runs only when an element was found, and the element read is
            // returned.
            OBJ re = get(manyKeyValue);

            cache.remove(manyKeyValue);

            if(re != null) {
                // Deletes by the query columns of the removed object's DBInfo plus the owner and
                // element keys, not by all of its columns.
                engine().Delete(tableName, re, withManyKey(manyKeyValue, null));
            }
            return re;
        }

        @SuppressWarnings("unchecked")
        public void clear() {
            // Clears the cache first, then deletes every row in the owner scope; without an owner
            // key this removes all rows matching the template's query columns.
            cache.clear();

            engine().Delete(tableName, template, withManyKey(null, null));
        }

        // ----------------------------------------

        @SuppressWarnings("unchecked")
        public void put(MANY mkey, OBJ val) {
            // Inserts with INSERT OR REPLACE, appending the owner and element key columns after
            // val's own columns. The cache entry is dropped afterwards so the next get reloads the
            // row.
            engine().Insert(tableName, val, withManyKey(mkey, null));

            cache.remove(mkey);
        }
        @SuppressWarnings("unchecked")
        public void putAll(List<OBJ> vals) {
            // Writes each object with its own columns only, in chunks, then clears the whole cache
            // because any element may have changed.
            engine().InsertOrReplaceBatch(tableName, vals, true);

            cache.clear();
        }
        @SuppressWarnings("unchecked")
        public boolean update(MANY mkey, DBInfo.ColCollector setObj, DBInfo.ColCollector where) {
            // Drops the cached element first. The SET columns come from setObj, and the where
            // collector is extended in place with the scope keys.
            cache.remove(mkey);

            DBInfo.ColCollector cols = withManyKey(mkey, where);
            return engine().UpdateFields(template, cols, setObj);
        }
    }


    // ---------------------------------------- Rel_N_N ----------------------------------------
    
    /** "多向数据库关联" **/
    public static abstract class Rel_N_N<M_LEFT, M_RIGHT, M_OBJ extends PortableORM> extends RelationCollection<M_OBJ> {
        /**
         * Column naming the left side of each pair; together with rightKeyName it addresses one
         * row.
         */
        private String leftKeyName;
        private String rightKeyName;

        public Rel_N_N(String leftKeyName, String rightKeyName, M_OBJ template) {
            super(template);

            if(leftKeyName == null || rightKeyName == null)
                throw new IllegalArgumentException("Rel_N_N can not init with lKey: " + leftKeyName + ", rKey: " + rightKeyName + ", template: " + template);

            this.leftKeyName = leftKeyName;
            this.rightKeyName = rightKeyName;
        }

        /**
         * Adds whichever of left and right are non-null, after any columns already in where,
         * changing that collector in place. With key names "a" and "b", left 1 and right 2 give
         * "a=? AND b=?" with args [1, 2]. Both null adds nothing, so only where and the template
         * restrict the query.
         */
        private DBInfo.ColCollector withKeys(M_LEFT left, M_RIGHT right, DBInfo.ColCollector where) {
            if(where == null) where = new DBInfo.ColCollector();

            if(left != null) where.Add(leftKeyName, left);
            if(right != null) where.Add(rightKeyName, right);
            return where;
        }

        // ----------------------------------------

        public String lKey() { return this.leftKeyName; }
        public String rKey() { return this.rightKeyName; }

        // ----------------------------------------

        private Util.ValueCache<Pair<M_LEFT, M_RIGHT>, M_OBJ> cache = new Util.ValueCache<>(30 * 1000L, 128, new Util.ValueCache.Getter<Pair<M_LEFT, M_RIGHT>, M_OBJ>() {
            WeakReference<Rel_N_N<M_LEFT, M_RIGHT, M_OBJ>> ref = new WeakReference<Rel_N_N<M_LEFT, M_RIGHT, M_OBJ>>(Rel_N_N.this);

            @Override
            public M_OBJ get(Pair<M_LEFT, M_RIGHT> key, M_OBJ loading, long reloadCount) {
                Rel_N_N<M_LEFT, M_RIGHT, M_OBJ> rel_n_n = ref.get();
                if(rel_n_n == null) return null;

                // Loads the single row whose left and right columns equal the Pair's first and
                // second values; a missing row is logged and yields null.
                DBInfo.ColCollector cols = rel_n_n.withKeys(key.first, key.second, null);
                M_OBJ re = engine().SelectSingle(rel_n_n.template, cols);

                if(re != null) {
                    Log.d(TAG, "Cache SQL Rel_N_N done: " + rel_n_n.tableName + " :" + key);
                } else {
                    Log.d(TAG, "Cache SQL Rel_N_N fail: " + rel_n_n.tableName + " :" + key);
                }

                return re;
            }
        });

        // ----------------------------------------

        public void clear() {
            // Deletes every row matching the template's query columns, since no key columns are
            // added.
            cache.clear();

            engine().Delete(tableName, template, null);
        }
        @SuppressWarnings("unchecked")
        public void put(M_LEFT left, M_RIGHT right, M_OBJ val) {
            // Drops the cached pair before writing with INSERT OR REPLACE. Left and right are
            // appended after val's own columns, and a null side is left out.
            cache.remove(new Pair<>(left, right));

            DBInfo.ColCollector cols = withKeys(left, right, null);
            engine().InsertOrReplace(tableName, val, cols, true);
        }
        @SuppressWarnings("unchecked")
        public void put(M_LEFT left, M_RIGHT right, DBInfo.ColCollector keys, M_OBJ val) {
            cache.remove(new Pair<>(left, right));

            // Columns already in keys come first among the appended ones, then left and right;
            // keys itself is extended in place.
            DBInfo.ColCollector cols = withKeys(left, right, keys);
            engine().InsertOrReplace(tableName, val, cols, true);
        }
        public void putAll(List<M_OBJ> vals) {
            // Objects must carry their own key columns here, since nothing is appended; the whole
            // cache is cleared first.
            cache.clear();

            engine().InsertOrReplaceBatch(tableName, vals, true);
        }
        @SuppressWarnings("unchecked")
        public M_OBJ get(M_LEFT left, M_RIGHT right) {
            // Served from the cache, loading through SelectSingle on a miss.
            return cache.get(new Pair<>(left, right));
        }
        public boolean contains(M_LEFT left, M_RIGHT right) {
            return get(left, right) != null;
        }
        @SuppressWarnings("unchecked")
        public List<M_OBJ> get(M_LEFT left, M_RIGHT right, DBInfo.ColCollector where) {
            // Bypasses the cache and returns every matching row; a null side widens the match.
            DBInfo.ColCollector cols = withKeys(left, right, where);
            return engine().Select(template, cols, false);
        }
        @SuppressWarnings("unchecked")
        public List<M_OBJ> get(M_LEFT left, M_RIGHT right, DBInfo.ColCollector where, String groupBy) {
            DBInfo.ColCollector cols = withKeys(left, right, where);
            // groupBy is handed to buildWhere as extra text, so "GROUP BY b" ends up after the key
            // tests.
            return engine().Select(template, cols, groupBy, false);
        }
        @SuppressWarnings("unchecked")
        public List<M_OBJ> get(M_LEFT leftKey) {
            DBInfo.ColCollector where = withKeys(leftKey, null, null);
            return engine().Select(template, where, false);
        }
        @SuppressWarnings("unchecked")
        public List<M_OBJ> getRight(M_RIGHT rightKey) {
            DBInfo.ColCollector where = withKeys(null, rightKey, null);
            return engine().Select(template, where, false);
        }
        @SuppressWarnings("unchecked")
        public List<M_OBJ> getAll() {
            // A null where leaves only the template's query columns in the WHERE clause, or no
            // clause at all.
            return engine().Select(template, null, false);
        }
        @SuppressWarnings("unchecked")
        public List<M_OBJ> getAll(boolean distinct) {
            return engine().Select(template, null, distinct);
        }
        @SuppressWarnings("unchecked")
        public List<M_OBJ> getAll(DBInfo.ColCollector where, String groupBy) {
            return engine().Select(template, where, groupBy, false);
        }
        // ----------------------------------------

        @SuppressWarnings("unchecked")
        public <VALUE_TYPE> List<VALUE_TYPE> keySet(M_LEFT lKey, M_RIGHT rKey, DBInfo.ColCollector where, String column, ToPart<VALUE_TYPE> toPart) {
            List<VALUE_TYPE> re = new ArrayList<>();
            return engine().SelectPart(template, new String[]{ column }, withKeys(lKey, rKey, where), null, toPart, re, false);
        }
        @SuppressWarnings("unchecked")
        public <VALUE_TYPE> List<VALUE_TYPE> keySet(M_LEFT lKey, M_RIGHT rKey, DBInfo.ColCollector where, String column, ToPart<VALUE_TYPE> toPart, boolean distinct) {
            List<VALUE_TYPE> re = new ArrayList<>();
            return engine().SelectPart(template, new String[]{ column }, withKeys(lKey, rKey, where), null, toPart, re, distinct);
        }
        @SuppressWarnings("unchecked")
        public List<Pair<M_LEFT, M_RIGHT>> keySet(ToPart<Pair<M_LEFT, M_RIGHT>> toPart) {
            List<Pair<M_LEFT, M_RIGHT>> re = new ArrayList<>();
            // Reads both key columns of every row allowed by the template; toPart builds each Pair
            // from the ColResolver and so decides the types of first and second.
            return engine().SelectPart(template, new String[]{ leftKeyName, rightKeyName }, null, null, toPart, re, false);
        }
        // ----------------------------------------

        @SuppressWarnings("unchecked")
        public void apply(Applier<M_OBJ> applier, Filter<M_OBJ> filter) {
            throw new UnsupportedOperationException("not implement!");
        }

        public List<M_OBJ> filter(Filter<M_OBJ> filter) { throw new UnsupportedOperationException("not implement!"); }
        public List<M_OBJ> filter(String where) { throw new UnsupportedOperationException("not implement!"); }
        public <RET> List<RET> map(Mapper<M_OBJ, RET> mapper, Filter<M_OBJ> filter) { throw new UnsupportedOperationException("not implement!"); }
        public <SUM> SUM reduce(Reducer<M_OBJ, SUM> reducer, SUM re, Filter<M_OBJ> filter) { throw new UnsupportedOperationException("not implement!"); }

        // ----------------------------------------

        public boolean contains(M_LEFT key) {
            // Counts instead of loading rows, so it bypasses the cache; true when any row has this
            // left value.
            return engine().Count(template, withKeys(key, null, null), null, null) > 0;
        }

        public boolean containsKey(M_LEFT key) {
            return engine().Count(template, withKeys(key, null, null), null, null) > 0;
        }

        public boolean containsRight(M_RIGHT key) {
            return engine().Count(template, withKeys(null, key, null), null, null) > 0;
        }

        public boolean containsRightKeys(M_RIGHT rKey) {
            // Same test as containsRight, routed through RelationCollection.size.
            return size(withKeys(null, rKey, null), null, null) > 0;
        }
        // ----------------------------------------

        @SuppressWarnings("unchecked")
        public List<M_LEFT> leftKeySet(M_RIGHT rKey, ToPart<M_LEFT> toPart) {
            // Lists the left column of every row paired with rKey, one entry per row; toPart
            // converts each row and null results are kept.
            List<M_LEFT> re = new ArrayList<>();
            return engine().SelectPart(template, new String[]{ leftKeyName }, withKeys(null, rKey, null), null, toPart, re, false);
        }
        @SuppressWarnings("unchecked")
        public List<M_RIGHT> rightKeySet(M_LEFT lKey, ToPart<M_RIGHT> toPart) {
            List<M_RIGHT> re = new ArrayList<>();
            return engine().SelectPart(template, new String[]{ rightKeyName }, withKeys(lKey, null, null), null, toPart, re, false);
        }
        // ----------------------------------------

        @SuppressWarnings("unchecked")
        public M_OBJ remove(M_LEFT leftK, M_RIGHT rightK) {
            M_OBJ re = null;
            // Both sides must be given; with a null side the three-argument remove would match and
            // delete every row on the other side.
            if(leftK == null || rightK == null)
                throw new IllegalArgumentException("Cannot remove with left: " + leftK + ", right: " + rightK + ", all must not be null!");

            List<M_OBJ> re2 = remove(leftK, rightK, null);
            if(re2.size() > 0) {
                // More than one row for a pair is logged as an error; only the first is returned,
                // though all of them were deleted.
                if(re2.size() > 1) Log.e(TAG, "Maybe something is wrong with DB, duplicate rows occurred:" + re2);
                re = re2.get(0);
            }
            return re;
        }
        public List<M_OBJ> remove(M_LEFT leftK, M_RIGHT rightK, DBInfo.ColCollector where) {
            // A null side can match many pairs, so the whole cache is cleared; with both sides
            // only that pair's entry is dropped.
            if(leftK == null || rightK == null) {
                cache.clear();
            } else {
                cache.remove(new Pair<>(leftK, rightK));
            }

            // Rows are read before the DELETE so they can be returned, and the DELETE only runs
            // when the read found something.
            List<M_OBJ> re2 = get(leftK, rightK, where);
            if(re2.size() > 0) {
                engine().Delete(tableName, template, withKeys(leftK, rightK, where));
            }
            return re2;
        }
        public List<M_OBJ> remove(M_LEFT leftK, M_RIGHT rightK, DBInfo.ColCollector where, String groupBy) {
            if(leftK == null || rightK == null) {
                cache.clear();
            } else {
                cache.remove(new Pair<>(leftK, rightK));
            }

            List<M_OBJ> re2 = get(leftK, rightK, where, groupBy);
            if(re2.size() > 0) {
                // groupBy goes to Delete as extra WHERE text, the same string used for the read
                // above.
                engine().Delete(tableName, template, withKeys(leftK, rightK, where), groupBy);
            }
            return re2;
        }
        @SuppressWarnings("unchecked")
        public void removeRight(M_RIGHT rightKey) {
            // Clears the whole cache because any cached pair with this right value is gone
            // afterwards. A null rightKey deletes every row the template's query columns allow.
            cache.clear();

            DBInfo.ColCollector where = withKeys(null, rightKey, null);
            engine().Delete(tableName, template, where);
        }
        public void removeLeft(M_LEFT leftK) {
            // Same as removeRight for the left side; a null leftK deletes every row the template's
            // query columns allow.
            cache.clear();

            DBInfo.ColCollector where = withKeys(leftK, null, null);
            engine().Delete(tableName, template, where);
        }
        // ----------------------------------------

        public int sizeLeft(M_LEFT left) {
            return this.size(withKeys(left, null, null), null, null);
        }

        public int sizeLeft(M_LEFT left, boolean distinct) {
            // With distinct, COUNT(DISTINCT `leftKeyName`) is used instead of COUNT(*).
            return this.size(withKeys(left, null, null), null, distinct ? leftKeyName : null);
        }

        public int sizeRight(M_RIGHT right) {
            return this.size(withKeys(null, right, null), null, null);
        }

        public int sizeRight(M_RIGHT right, boolean distinct) {
            return this.size(withKeys(null, right, null), null, distinct ? rightKeyName : null);
        }

        // ----------------------------------------

        @SuppressWarnings("unchecked")
        public boolean update(M_LEFT lKey, M_RIGHT rKey, DBInfo.ColCollector setObj, DBInfo.ColCollector where) {
            // Drops the pair's cache entry and updates through UpdateFields, which appends the
            // where arguments to setObj's args.
            cache.remove(new Pair<>(lKey, rKey));

            DBInfo.ColCollector cols = withKeys(lKey, rKey, where);
            return engine().UpdateFields(template, cols, setObj);
        }
    }


    // ----------------------------------------
    /** 1对多关联(扩展) **/
    public static abstract class Rel_1_N_Ext<ONE, MANY, EXT extends Rel_EXT, MST extends PortableORM> extends Rel_1_N<ONE, MANY, EXT> {
        public Rel_1_N_Ext(String oneKey, String manyKey, EXT t, ONE oneVal) {
            // Always scoped to one owner, through the four-argument Rel_1_N constructor.
            super(oneKey, manyKey, t, oneVal);
        }

        @SuppressWarnings("unchecked")
        @Deprecated
        public EXT get(MANY manyKeyValue) { return super.get(manyKeyValue); }

        @SuppressWarnings("unchecked")
        public EXT get(MANY mkey, MST master) { EXT re = super.get(mkey); if(re != null) re.master = master; return re; }

        @SuppressWarnings("unchecked")
        @Deprecated
        public List<EXT> get(MANY manyKeyValue, DBInfo.ColCollector where) { return super.get(manyKeyValue, where); }
    }


    // ---------------------------------------- Rel_EXT ----------------------------------------
    
    /**
     * "数据库单向扩展关联"的基类
     */
    public static abstract class Rel_EXT<MAIN extends PortableORM, EXT extends PortableORM> extends PortableORM<EXT> {
        /**
         * Owner object set at construction; Rel_1_N_Ext.get(mkey, master) overwrites it.
         */
        public MAIN master;

        public Rel_EXT(MAIN master) {
            this.master = master;
        }
    }


    // ---------------------------------------- ToPart ----------------------------------------
    public interface ToPart<TYPE> {
        /**
         * Reads from the resolver's current row; the resolver and its cursor are only valid during
         * this call.
         */
        TYPE toPart(ColResolver reader);
    }

    // ---------------------------------------- DBImpl ----------------------------------------
    public interface CursorProcessor {
        /**
         * rawQuery closes the cursor as soon as process returns, so it must be fully read here and
         * not kept.
         */
        void process(Cursor cursor);
    }
    private interface DBInterface {
        void init(String dbName);
        void beginTransaction();
        void rollbackTransaction();
        void commitTransaction();
        void rawQuery(String sql, Object[] selectionArgs, CursorProcessor processor);
        void execSQL(String sql, Object[] bindArgs);
        void doInTrans(Runnable func, boolean commitOnException);
    }

    public static class DBImpl implements DBInterface {
        /**
         * Opened by init; every method below uses it directly.
         */
        SQLiteDatabase db = null;

        public DBImpl(String dbName) {
            this.init(dbName);
        }

        /**
         * Cursor factory passed to openOrCreateDatabase; it builds a plain SQLiteCursor and
         * ignores the db argument.
         */
        private static Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
            return new SQLiteCursor(masterQuery, editTable, query);
        }

        /**
         * Corruption handler: logs and throws, so corruption surfaces as a RuntimeException from
         * the database call, with no recovery attempted.
         */
        private static void onCorrupt(SQLiteDatabase dbObj) {
            Log.e(TAG, "SqlEngine corrupt: " + dbObj);
            throw new RuntimeException("Failed to init SQLite, system will not run, errorInfo: " + dbObj);
        }

        @Override
        public void init(String dbName) {
            // getDir creates the directory when needed, so the mkdir branch only runs if it is
            // still absent afterwards.
            File pathFile = context.getDir("SQLite", Context.MODE_PRIVATE);
            if(! pathFile.exists()) {
                boolean mkDirSuccess = pathFile.mkdir();
                if(! mkDirSuccess) throw new UnsupportedOperationException("Failed to init SQLite's storage dir/path, DB will not be usable!");
            }

            // The database file sits directly in the directory getDir returned, under dbName;
            // openOrCreateDatabase creates it on first open.
            File dbFile = new File(pathFile.getAbsolutePath() + File.separator + dbName);

            Log.i(TAG, "Opening database: " + dbName + " => " + dbFile.toString() + " (absolute: " + dbFile.getAbsolutePath() + ")");

            db = SQLiteDatabase.openOrCreateDatabase(dbFile.getAbsolutePath(), DBImpl::newCursor, DBImpl::onCorrupt);
            // Lets SQLite keep up to 100 compiled statements for reuse, which suits statements
            // that are rebuilt as text on each call.
            db.setMaxSqlCacheSize(100);

            Log.i(TAG, "Successfully opened database: " + dbName + " => " + dbFile.toString() + " (absolute: " + dbFile.getAbsolutePath() + "), and set it's cache size to: 100!");
        }

        /**
         * Sequence number shared by all operations and used to tag rawQuery and execSQL log lines;
         * transaction calls advance it too.
         */
        private AtomicLong opCounter = new AtomicLong(0L);

        @Override
        public void beginTransaction() {
            opCounter.getAndIncrement();
            db.beginTransaction();
        }

        @Override
        public void rollbackTransaction() {
            opCounter.getAndIncrement();
            // Ending a transaction without setTransactionSuccessful makes SQLite roll it back.
            db.endTransaction();
        }

        @Override
        public void commitTransaction() {
            opCounter.getAndIncrement();
            // A failure to mark success, such as a call outside any transaction, is only printed;
            // endTransaction is called afterwards either way.
            try {
                db.setTransactionSuccessful();
            } catch(Throwable e) {
                e.printStackTrace();
            }
            db.endTransaction();
        }

        @Override
        public void rawQuery(String sql, Object[] selectionArgs, CursorProcessor processor) {
            Cursor cur = null;

            long opCount = opCounter.getAndIncrement();
            if(processor == null)
                throw new IllegalArgumentException("Cannot do rawQuery with processor: " + processor);

            try {
                if(selectionArgs != null) {
                    // Rebuilds the SQL around each ?: the text is split at every ?, then each
                    // argument puts back either a ? with its text value or an inline X'...'
                    // literal for a byte[]. For "a=? AND b=?" with args [5, byte[]] the query
                    // becomes "a=? AND b=X'...'" bound with ["5"].
                    String[] lines = sql.split("\\?");

                    StringBuilder sb_query = new StringBuilder(lines[0]);
                    String[] lst_selectionArgs = new String[selectionArgs.length];

                    int arg_count = 0;

                    int line_idx = 0;
                    for(Object arg_obj : selectionArgs) {
                        // Arguments go through toSqlValue first. Byte, Short and Integer are
                        // widened to Long, Boolean becomes 1 or 0, and a SqlColable is replaced
                        // by its column value. An unsupported type throws IllegalArgumentException
                        // before any query runs.
                        Object arg = DBInfo.toSqlValue(arg_obj);
                        if(arg instanceof byte[]) {
                            // BLOB参数直接以X'..'写入语句
                            sb_query.append("X'");
                            sb_query.append(Hex.encodeHexStr((byte[])arg));
                            sb_query.append("'");
                        } else {
                            sb_query.append("?");
                            // Non-blob values are bound as strings; SQLite applies a column's
                            // numeric affinity when such a string is compared with an INTEGER or
                            // REAL column, so "5" still matches 5.
                            lst_selectionArgs[arg_count++] = arg.toString();
                        }
                        line_idx++;
                        if(line_idx < lines.length) sb_query.append(lines[line_idx]);
                    }
                    for(int i = line_idx + 1; i < lines.length; ++i) sb_query.append(lines[i]);

                    String[] newSelectionArgs;
                    if(arg_count == 0) {
                        // 如果没有参数则直接将此参数设置为null
                        newSelectionArgs = null;
                    } else {
                        // 如果含有参数则直接将此参数设置为精确版本(数组与参数个数完全匹配)
                        newSelectionArgs = new String[arg_count];
                        System.arraycopy(lst_selectionArgs, 0, newSelectionArgs, 0, arg_count);
                    }

                    Log.d(TAG, "[" + opCount + "] rawQuery preCompiled to: " + sb_query.toString() + ", args: " + Arrays.toString(newSelectionArgs));

                    cur = db.rawQuery(sb_query.toString(), newSelectionArgs);
                } else {
                    // With a null argument array no rewriting takes place and sql runs as given.
                    cur = db.rawQuery(sql, null);
                }
                // processor runs while the cursor is open; any exception from the query or from
                // processor propagates after the finally block closes the cursor.
                processor.process(cur);
            } finally {
                if(cur != null) {
                    cur.close();
                }
            }
        }

        @Override
        public void execSQL(String sql, Object[] bindArgs) {
            long opCount = opCounter.getAndIncrement();
            Log.d("SQL", "[" + opCount + "] execSQL: { sql: " + sql + ", args: " + Arrays.toString(bindArgs) + "}");

            Object[] goodArgs = null;
            if(bindArgs != null) {
                goodArgs = new Object[bindArgs.length];
                for(int i = 0; i < bindArgs.length; ++i) {
                    // SqlColable arguments are replaced by a single toSqlCol() call; all other
                    // values, nulls included, go to SQLiteDatabase.execSQL as they are, which
                    // binds them by type.
                    if(bindArgs[i] instanceof SqlColable) {
                        goodArgs[i] = ((SqlColable)bindArgs[i]).toSqlCol();
                    } else {
                        goodArgs[i] = bindArgs[i];
                    }
                }
            }

            // Callers here always pass an array, using an empty one when there are no arguments.
            db.execSQL(sql, goodArgs);
        }

        @Override
        public void doInTrans(Runnable func, boolean commitOnException) {
            // Runs func in its own transaction. A throwable is caught and not rethrown, so callers
            // cannot see here that func failed, and commitOnException decides whether work done
            // before the failure is kept. A null func does nothing.
            if(func != null) {
                try {
                    beginTransaction();
                    func.run();
                    commitTransaction();
                } catch(Throwable tr) {
                    if(commitOnException) {
                        commitTransaction();
                    } else {
                        rollbackTransaction();
                    }
                }
            }
        }
    }


    // ---------------------------------------- SqlEngine ----------------------------------------
    
    static SqlEngine instance = null;

    static SqlEngine getInstance() {
        // Lazily creates the one shared engine with a fixed database name; the synchronized
        // re-check keeps two threads from both creating it on first use.
        if(instance == null) {
            synchronized (SqlEngine.class) {
                if(instance == null) {
                    instance = new SqlEngine("com.ws");
                }
            }
        }
        return instance;
    }

    DBImpl db = null;
    public SqlEngine(String dbName) {
        // Opens the database right away, so context must already be set.
        db = new DBImpl(dbName);
    }

    // ----------------------------------------

    private <TYPE extends PortableORM> DBInfo<TYPE> getDbInfo(TYPE toSql) {
        // A null template is logged with a stack trace and rejected with IllegalArgumentException
        // before any SQL is built.
        if(toSql == null) {
            Log.e(TAG, "Null PortableORM will not change to database!", new Throwable());
            throw new IllegalArgumentException("Null PortableORM will not change to database!");
        }

        DBInfo<TYPE> info = toSql.dbInfo();

        return info;
    }

    private String buildWhere(ColCollector keySet, String where) {
        // Combines equality tests from keySet with free text. keySet "a" with "GROUP BY b" gives "
        // WHERE a=? GROUP BY b"; keySet "a" with "b=1" gives " WHERE a=? AND b=1"; an empty keySet
        // with "b=1" gives " WHERE b=1"; both empty give "". AND is chosen only for text with an =
        // after its first character, and other text is appended after a space, which suits clauses
        // like GROUP BY.
        boolean equalPart = (where != null) && (where.length() > 0);
        boolean equalInQuo = equalPart && where.indexOf("=") > 0;
        return keySet == null || keySet.IsEmpty() ?
            (equalPart ? " WHERE " + where : "") :
            " WHERE " + keySet.GetWhereStr() + (equalPart ? (equalInQuo ? " AND " + where : " " + where) : "");
    }

    private void addMissingColumns(ColCollector info, String mTableName, Cursor cur) {
        Map<String, String> columns = new HashMap<>();
        while (cur.moveToNext()) {
            String colName = cur.getString(cur.getColumnIndex("name"));
            String colType = cur.getString(cur.getColumnIndex("type"));
            columns.put(colName, colType);
        }

        String[] keys = info.GetKeys();
        List<Object> args = info.GetArgs();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (!columns.containsKey(key)) {
                // A one-column collector makes GetDefineStr yield "key TYPE" with no key clause,
                // e.g. "ALTER TABLE `t` ADD AGE INTEGER".
                ColCollector alterCs = new ColCollector().Add(key, args.get(i));
                String alterSql = "ALTER TABLE `" + mTableName + "` ADD " + alterCs.GetDefineStr(null);
                db.execSQL(alterSql, new Object[0]);
            }
        }
    }

    // ----------------------------------------

    static private <TYPE extends PortableORM> void fillInstances(DBInfo<TYPE> info, List<TYPE> re, Cursor cur) {
        // A result with no columns adds nothing. One ColResolver is made lazily and reused, since
        // it always reads the cursor's current row; NewInstance runs once per row and results are
        // appended to re without clearing it.
        if(cur.getColumnCount() < 1) return;

        ColResolver cols = null;
        while(cur.moveToNext()) {
            if(cols == null) cols = new ColResolver(cur);
            re.add(info.NewInstance(cols));
        }
    }

    static private <PART_TYPE> void fillParts(ToPart<PART_TYPE> toPart, ArrayList<PART_TYPE> re, boolean distinct, String sql, Cursor cur) {
        ColResolver cols = null;
        while(cur.moveToNext()) {
            if(cols == null) cols = new ColResolver(cur);
            PART_TYPE slot = toPart.toPart(cols);
            if(slot != null) {
                re.add(slot);
            }
            // distinct here means the first row only: the loop breaks after one row, and a further
            // row is then logged as an error. Null parts are skipped.
            if(distinct) {
                break;
            }
        }
        if(distinct && cur.moveToNext())
            Log.e(TAG, "Maybe sql is error, because queried result's count is not 1: { query: " + sql + ", cursor: " + cur + " }");
    }

    static private <PART_TYPE> void fillPartList(ToPart<PART_TYPE> toPart, List<PART_TYPE> re, Cursor cur) {
        // Unlike fillParts, every row is converted and null parts are kept, so the list has one
        // entry per row.
        if(cur.getColumnCount() < 1) return;

        ColResolver cols = null;
        while(cur.moveToNext()) {
            if(cols == null) cols = new ColResolver(cur);

            PART_TYPE it = toPart.toPart(cols);
            re.add(it);
        }
    }
    private void batchInsert(List<PortableORM<?>> group, AtomicInteger re, DBInfo.ColCollector cs, StringBuilder insertHeader, String insertHeadReplString, String tableName) {
        for(PortableORM<?> obj : group) {
            if(obj != null) {
                // re counts each non-null object before its insert is tried, so failed rows are
                // counted too; null objects are skipped and not counted.
                re.incrementAndGet();
                try {
                    // One collector is reused: cleared, then filled with this object's columns.
                    // Its values are bound against the column list built from the first object of
                    // the whole batch, so every object must yield the same columns in the same
                    // order.
                    cs.Clear();
                    DBInfo info = obj.dbInfo();
                    info.GetAllCols(cs);

                    // A failing row is logged at verbose level and skipped, so one bad row does
                    // not stop the chunk or its transaction.
                    db.execSQL(insertHeader.toString() + insertHeadReplString, cs.args.toArray());
                } catch(Throwable t) { Log.v(TAG, "To sql row failed in batch insert/replace: " + tableName); }
            }
        }
    }

    // ----------------------------------------

    public <TYPE extends PortableORM> boolean Create(String tableName, TYPE template) {
        boolean re = false;
        Log.d(TAG, "Trying to create table: " + tableName + ", from template: " + template);

        DBInfo<TYPE> info = getDbInfo(template);
        if(info != null) {
            // The table name comes from the template's cached TableInfo; the tableName argument is
            // only logged.
            String mTableName = info.cachedTableInfo().tableName;
            DBInfo.ColCollector cs = new DBInfo.ColCollector();
            // Column types come from the template's current values, so every column that gets
            // defined needs a non-null value.
            info.GetAllCols(cs);

            if(this.tableExists(mTableName)) {
                Log.v(TAG, "Start additive-upgrade table: " + mTableName);
                // 如果表已经存在，则进行‘自适应’添加列
                String tblInfoSql = "PRAGMA TABLE_INFO('" + mTableName + "')";
                db.rawQuery(tblInfoSql, new Object[0], (Cursor cur) -> addMissingColumns(cs, mTableName, cur));
            } else {
                // 建表
                String createSql = "CREATE TABLE IF NOT EXISTS `" + mTableName + "`(" + cs.GetDefineStr(info.cachedTableInfo().priKeys) + ")";
                // E.g. ID=1 and NAME="x" with priKeys {ID} give CREATE TABLE IF NOT EXISTS `t`(ID
                // INTEGER,NAME TEXT, PRIMARY KEY(ID)).
                db.execSQL(createSql, new Object[0]);
            }

            // Returns true once the statements ran; SQL failures are thrown, not reported through
            // the result.
            re = true;
        }

        return re;
    }

    public void StartTransaction() {
        // Must be paired with CommitTransaction or RollbackTransaction on the same thread, because
        // Android ties a transaction to the calling thread.
        db.beginTransaction();
    }

    public void RollbackTransaction() {
        db.rollbackTransaction();
    }

    public void CommitTransaction() {
        db.commitTransaction();
    }

    public void InTransaction(Runnable action) {
        // The finally block commits even when action throws; the throwable is logged and rethrown,
        // so the caller sees it while whatever action wrote before failing is kept.
        StartTransaction();
        try {
            action.run();
        } catch (Throwable t) {
            Log.e(TAG, "DB occurs error when transaction: " + t, t);
            throw t;
        } finally {
            CommitTransaction();
        }
    }

    /**
     * The query columns of template are ANDed with cols.
     */
    public <TYPE extends PortableORM> boolean Delete(String tableName, TYPE template, ColCollector cols) {
        return Delete(tableName, template, cols, null);
    }
    public <TYPE extends PortableORM> boolean Delete(String tableName, TYPE template, ColCollector cols, String groupBy) {
        boolean re = false;

        // Builds DELETE FROM `tableName` with the template's query columns, then cols, as ANDed
        // equality tests, followed by groupBy as extra text; with none of these the statement
        // deletes every row.
        DBInfo<TYPE> info = getDbInfo(template);
        if(info != null) {
            DBInfo.ColCollector queryCols = new DBInfo.ColCollector();
            info.GetQueryCols(queryCols);
            queryCols.Add(cols);

            String delSql = "DELETE FROM `" + tableName + "`" + buildWhere(queryCols, groupBy);
            db.execSQL(delSql, queryCols.args.toArray());

            re = true;
        }

        return re;
    }

    public boolean Drop(String tableName) {
        boolean re = false;
        String dropText = "DROP TABLE IF EXISTS `" + tableName + "`";
        // IF EXISTS makes dropping a missing table a no-op.
        db.execSQL(dropText, new String[0]);
        re = true;

        return re;
    }

    public <TYPE extends PortableORM> boolean Insert(String tableName, TYPE v, ColCollector cols) {
        // Always uses INSERT OR REPLACE, so a row with the same primary key is overwritten instead
        // of rejected.
        return InsertOrReplace(tableName, v, cols, true);
    }

    public <TYPE extends PortableORM> boolean InsertOrReplace(String tableName, TYPE v, ColCollector cols, boolean replace) {
        boolean re = false;

        DBInfo<TYPE> info = getDbInfo(v);
        if(info != null) {
            DBInfo.ColCollector allCols = new DBInfo.ColCollector();
            info.GetAllCols(allCols);
            // cols is appended after v's own columns and is itself left unchanged.
            allCols.Add(cols);

            // With columns ID,NAME from v and an extra uid, the statement is INSERT OR REPLACE
            // INTO `t` (ID,NAME,uid) VALUES (?,?,?), bound with the three values in that order.
            // tableName is used as given, not taken from v's DBInfo.
            String insertHeader = (replace ? "INSERT OR REPLACE INTO `" + tableName + "` (" : "INSERT INTO `" + tableName + "` (");
            insertHeader += allCols.keys;
            insertHeader += ") VALUES (";
            insertHeader += allCols.GetReplacementStr();
            insertHeader += ")";

            db.execSQL(insertHeader, allCols.args.toArray());
            re = true;
        }

        return re;
    }

    public <TYPE extends PortableORM> boolean InsertOrReplaceBatch(String tableName, List<TYPE> group, boolean replace) {
        // A null or empty list is rejected with an exception rather than treated as nothing to do.
        if(group == null || group.size() == 0) {
            Log.e(TAG, "Null PortableORM list will not change to database!", new Throwable());
            throw new IllegalArgumentException("Null PortableORM list will not change to database!");
        }

        boolean re = false;
        DBInfo info_temp = getDbInfo(group.get(0));
        if(info_temp != null) {
            DBInfo.ColCollector headerCols = new DBInfo.ColCollector();
            // The statement's column list is taken from the first element only; later elements
            // supply values for those same columns.
            info_temp.GetAllCols(headerCols);

            long beginTime = System.currentTimeMillis();

            AtomicInteger lineStart = new AtomicInteger(0);
            AtomicInteger re2 = new AtomicInteger(0);
            // Walks the list in chunks of at most 1000, each inside its own transaction that
            // commits even if the chunk throws. For 2500 objects the chunks are 1000, 1000 and
            // 500, and the fourth pass finds 0 remaining, logs the outcome and leaves the loop.
            do {
                // DB处理时，一次最多执行1000条数据库操作
                int subCount = group.size() - lineStart.get();
                if (subCount == 0) {
                    // re2 counts the non-null objects attempted, so a mismatch here reflects null
                    // entries in the list.
                    if (re2.get() != group.size()) {
                        Log.e(TAG, "Saved part batch list to sql: " + tableName + ", failed: " + (group.size() - re2.get()) + " total: " + group.size() + ", insert: " + re2);
                    } else {
                        Log.v(TAG, "Saved all batch list to sql: " + tableName + ", total: " + group.size() + ", insert: " + re2);
                    }
                    break;
                }else if (subCount < 0) {
                    throw new RuntimeException("should never <= 0...");
                }
                if (group.size() - lineStart.get() > 1000) {
                    subCount = 1000;
                }

                // A view on the caller's list, so that list must not change structurally while the
                // batch runs.
                List<PortableORM<?>> subGroup = (List<PortableORM<?>>) group.subList(lineStart.get(), lineStart.get() + subCount);
                // 插入的是一个批量对象

                StringBuilder insertHeader = new StringBuilder();
                insertHeader.append(replace ? "INSERT OR REPLACE INTO `" + tableName + "` (" : "INSERT INTO `" + tableName + "` (");
                insertHeader.append(headerCols.keys);
                insertHeader.append(") VALUES ");

                DBInfo.ColCollector cs = new DBInfo.ColCollector();
                // The " (?,?,...)" group is built once from the header columns, and its count has
                // to match each object's column count.
                String insertHeader_num = " (" + headerCols.GetReplacementStr() + ")";

                db.doInTrans(
                    () -> {
                        batchInsert(subGroup, re2, cs, insertHeader, insertHeader_num, tableName);
                    },
                    true);

                // to next index
                lineStart.set(lineStart.get() + subCount);
            } while (true);

            re = true;

            long deltaTime = System.currentTimeMillis() - beginTime;
            String info = "Batch insert (" + group.size() + ") in time: " + deltaTime;
            // Batches taking more than 100 ms are logged at error level, faster ones at debug
            // level.
            if(deltaTime > 100) {
                Log.e(TAG, info);
            } else {
                Log.d(TAG, info);
            }
            // Returns true whenever the loop finishes; per-row failures are only logged.
            return re;
        }
        return re;
    }

    public <TYPE extends PortableORM> List<TYPE> Select(TYPE template, ColCollector where, boolean distinct) {
        return Select(template, where, null, new ArrayList<>(), distinct);
    }

    public <TYPE extends PortableORM> List<TYPE> Select(TYPE template, ColCollector where, String groupBy, boolean distinct) {
        return Select(template, where, groupBy, new ArrayList<>(), distinct);
    }

    public <TYPE extends PortableORM> List<TYPE> Select(TYPE template, ColCollector where, String groupBy, List<TYPE> re, boolean distinct) {
        // A null result list is only warned about, and null is returned without running a query.
        if(re == null) {
            Log.w(TAG, "Please provide a valid list(not null) for result to store!");
            re = null;
        } else {

            DBInfo<TYPE> info = getDbInfo(template);
            if(info != null) {
                String mTableName = info.cachedTableInfo().tableName;
                DBInfo.ColCollector cols = new DBInfo.ColCollector();
                info.GetQueryCols(cols);
                // Where columns follow the template's query columns, and the argument array is
                // built in the same order, so placeholders and values line up.
                cols.Add(where);

                // E.g. "SELECT DISTINCT * FROM `t` WHERE a=? AND b=?", or without DISTINCT when
                // distinct is false; groupBy is appended by buildWhere.
                String sql = "SELECT" + (distinct ? " DISTINCT" : " ") + " * FROM `" + mTableName + "`" + buildWhere(cols, groupBy);
                // The lambda needs an effectively final variable, hence this copy of re.
                List<TYPE> re2 = re;
                // Rows are appended to the caller's list, which is not cleared first.
                db.rawQuery(sql, cols.args.toArray(), (Cursor cur) -> fillInstances(info, re2, cur));
            }
        }

        return re;
    }

    public <TYPE extends PortableORM> TYPE SelectSingle(TYPE template, ColCollector where) {
        List<TYPE> lst = Select(template, where, false);
        // Returns the first row or null; more than one match is logged as an error but does not
        // fail the call.
        if(lst.size() > 0) {
            if(lst.size() > 1) {
                Log.e(TAG, "Warning: DB may be using in error, single query can not be duplicated, where: " + where + ", template: " + template + ", results: " + lst);
            }
            TYPE re = lst.get(0);
            return re;
        } else {
            return null;
        }
    }

    /**
     * 查询bindCols指定的列，每一行经toPart转换后存入list
     * @param bindCols 要查询的列名，为空时查询所有列
     * @param where 查询条件
     * @param extraWhere 追加到Where语句后的条件字符串
     * @param toPart 将每一行转换为结果值
     * @param list 用于存放结果
     * @param distinct 是否使用 SELECT DISTINCT
     * @return list；list或toPart为null时返回null
     */
    public <TYPE extends PortableORM, PART_TYPE> List<PART_TYPE> SelectPart(TYPE template, String[] bindCols, ColCollector where, String extraWhere, ToPart<PART_TYPE> toPart, List<PART_TYPE> list, boolean distinct)
    {
        List<PART_TYPE> re = list;
        if(re == null || toPart == null) {
            Log.w(TAG, "Please provide a valid list(not null) & valid toPart(not null) for result to store!");
            re = null;
        } else {

            DBInfo<TYPE> info = getDbInfo(template);
            if(info != null) {
                String mTableName = info.cachedTableInfo().tableName;
                DBInfo.ColCollector cols = new DBInfo.ColCollector();
                info.GetQueryCols(cols);
                cols.Add(where);

                String selectedColsString;
                if(bindCols.length > 0) {
                    // The column list is joined through Arrays.toString with its brackets cut off,
                    // so {"a","b"} becomes "a, b" and an empty array becomes "*". A null bindCols
                    // throws NullPointerException here.
                    selectedColsString = Arrays.toString(bindCols);
                } else {
                    selectedColsString = "[*]";
                }
                // extraWhere is joined to the equality tests by buildWhere.
                String sql = "SELECT" + (distinct ? " DISTINCT " : " ") + selectedColsString.substring(1, selectedColsString.length() - 1) + " FROM `" + mTableName + "`" + buildWhere(cols, extraWhere);

                List<PART_TYPE> re2 = re;
                db.rawQuery(sql, cols.args.toArray(), (Cursor cur) -> fillPartList(toPart, re2, cur));
            }
        }

        return re;
    }

    /**
     * 查询指定的field
     * @param field 要查询的字段
     * @param toPart 将每一行转换为结果值
     * @param distinct 为true时只取第一行
     */
    public <TYPE extends PortableORM, V_TYPE> List<V_TYPE> SelectFields(TYPE template, ColCollector where, String field, ToPart<V_TYPE> toPart, boolean distinct) {
        DBInfo<TYPE> info = getDbInfo(template);
        // A null or empty field returns an empty list without querying. field is copied into the
        // SQL as is, so it may be a column name or an expression.
        if(info == null || field == null || field.length() == 0) {
            Log.e(TAG, "Failed to SelectField because param error: { template: " + template + ", + where: " + where + ", field: " + field + ", toPart: " + toPart + " }");
            return new ArrayList<>();
        } else {
            String mTableName = info.cachedTableInfo().tableName;
            DBInfo.ColCollector cols = new DBInfo.ColCollector();
            info.GetQueryCols(cols);
            cols.Add(where);

            String sql = "SELECT " + field + " FROM `" + mTableName + "`" + buildWhere(cols, null);
            ArrayList<V_TYPE> re = new ArrayList<>();
            // Any failure of the query or of toPart is logged and swallowed, and whatever rows
            // were read so far are returned.
            try {
                db.rawQuery(sql, cols.args.toArray(), (Cursor cur) -> fillParts(toPart, re, distinct, sql, cur));
            } catch(Throwable tr) {
                Log.e(TAG, "Failed get filed: " + field + ", where: " + where);
                tr.printStackTrace();
            }

            return re;
        }
    }

    public int Count(PortableORM template, ColCollector where, String groupBy, String countBy) {
        // -1 means no DBInfo was available; 0 means no matching rows.
        int re = -1;

        DBInfo info = getDbInfo(template);
        if(info != null) {
            DBInfo.ColCollector whereCols = new DBInfo.ColCollector();
            info.GetQueryCols(whereCols);
            whereCols.Add(where);

            AtomicInteger cur_count = new AtomicInteger(0);

            // E.g. countBy "uid" gives SELECT COUNT(DISTINCT `uid`) FROM `t` WHERE ..., while a
            // null countBy gives COUNT(*).
            String sql = "SELECT COUNT("+ (countBy != null ? "DISTINCT `" + countBy + "`" : "*") +") FROM `" + info.cachedTableInfo().tableName + "`" + buildWhere(whereCols, groupBy);
            db.rawQuery(sql, whereCols.GetArgs().toArray(), (Cursor cur) -> readCount(cur_count, cur));

            // The value is set by the processor inside rawQuery; the AtomicInteger serves as a
            // mutable holder the lambda can write to.
            re = cur_count.get();
        }

        return re;
    }

    private static void readCount(AtomicInteger cur_count, Cursor cur) {
        // Reads column 0 of the first row; an empty result counts as 0.
        if(cur.moveToNext()) {
            cur_count.set(cur.getInt(0));
        } else {
            cur_count.set(0);
        }
    }

    public int Count(PortableORM template, String countBy) {
        // Counts with no extra where collector and no group text.
        return Count(template,null, null, countBy);
    }

    public <TYPE extends PortableORM> boolean Update(TYPE template, ColCollector where) {
        boolean re = false;
        DBInfo<TYPE> info = getDbInfo(template);
        if(info != null) {
            String mTableName = info.cachedTableInfo().tableName;

            DBInfo.ColCollector cols = new ColCollector();
            // The SET list holds every column of the template, key columns included, with the
            // template's current values.
            info.GetAllCols(cols);

            DBInfo.ColCollector whereCols = new ColCollector();
            info.GetQueryCols(whereCols);
            whereCols.Add(where);

            // Produces UPDATE `t` SET a=?,b=? WHERE k=?. The query and where columns together must
            // not be empty, since an empty collector makes the WHERE text just "=?".
            String sql = "UPDATE `" + mTableName + "` SET " + cols.GetSetStr() + " WHERE " + whereCols.GetWhereStr();
            // SET values go first and WHERE values after them, matching the order of the
            // placeholders in the statement.
            cols.args.addAll(whereCols.args);

            db.execSQL(sql, cols.args.toArray());
            re = true;
        }

        return re;
    }

    public <TYPE extends PortableORM> boolean UpdateFields(TYPE template, ColCollector where, ColCollector toSet) {
        boolean re = false;
        DBInfo<TYPE> info = getDbInfo(template);
        if(info != null) {
            // A null or empty toSet is logged with a stack trace and false is returned without
            // running SQL.
            if(toSet == null || toSet.IsEmpty())
                Log.e(TAG, "UpdateFields failed because cols not valid: " + toSet, new Throwable());
            else {
                String mTableName = info.cachedTableInfo().tableName;

                // cols is the caller's collector itself, not a copy, and the where values are
                // appended to its args below, so afterwards toSet holds more args than keys and
                // must not be reused.
                DBInfo.ColCollector cols = toSet;

                DBInfo.ColCollector whereCols = new ColCollector();
                info.GetQueryCols(whereCols);
                whereCols.Add(where);

                // E.g. toSet name and where id give UPDATE `t` SET name=? WHERE id=? with args
                // [newName, id].
                String sql = "UPDATE `" + mTableName + "` SET " + cols.GetSetStr() + " WHERE " + whereCols.GetWhereStr();
                cols.args.addAll(whereCols.args);

                db.execSQL(sql, cols.args.toArray());
                re = true;
            }
        }

        return re;
    }

    static private void readExists(AtomicBoolean re, Cursor cur) {
        // True when the COUNT in column 0 of the first row is above 0; no row gives false.
        if(cur.moveToNext())
            re.set(cur.getInt(0) > 0);
        else {
            re.set(false);
        }
    }

    boolean tableExists(String tableName) {
        boolean re = false;
        // A null name returns false without querying.
        if(tableName != null) {
            AtomicBoolean re2 = new AtomicBoolean(false);
            // Type and name are bound as arguments, so the name is matched exactly against
            // sqlite_master without being spliced into the SQL.
            db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{ "table", tableName }, (Cursor cur) -> readExists(re2, cur));
            if(re2.get()) {
                Log.i(TAG, "Table exist: " + tableName);
            } else {
                Log.w(TAG, "Table not exist: " + tableName);
            }
            re = re2.get();
        }

        return re;
    }

    public interface SqlColable<TYPE, SUBCLASS> {
        /**
         * Receives the value ColResolver.Get read from the column; Get ignores the return value,
         * so an implementation has to update the receiver itself.
         */
        SUBCLASS fromSqlCol(TYPE val);

        /**
         * Gives the stored column value, which may itself be a SqlColable; toSqlValue and
         * GetStringArgs unwrap repeatedly, while DBImpl.execSQL unwraps once.
         */
        TYPE toSqlCol();
    }
}
