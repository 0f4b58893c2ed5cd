/*
 * Maps OrderLocalItem objects to rows of the ORDER_LOCAL_ITEM SQLite table through greenDAO's
 * AbstractDao. createTable and dropTable manage the schema, bindValues writes an entity's 22
 * fields into statement parameters 1 to 22, and readEntity reads them back from cursor columns
 * offset+0 to offset+21. The column order in the CREATE statement, the bind indexes (always one
 * higher), the cursor offsets and the Properties ordinals must stay in step, so adding or moving a
 * column means editing all four. Five List<String> fields pass through their own
 * DMStringListConverter to be stored as TEXT. The key is the autoincrement _id, which is copied
 * back into the entity after insert.
 */
package com.cyvatix.idphoto.order.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvatix.idphoto.util.DMStringListConverter;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The Long key type matches the INTEGER PRIMARY KEY _id column and the nullable id of the entity.
 */
public class OrderLocalItemDao extends AbstractDao<OrderLocalItem, Long> {

    public static final String TABLENAME = "ORDER_LOCAL_ITEM";

    /**
     * There is one converter per list column, and each one is used in both directions: bindValues
     * turns a List<String> into the column's TEXT, and readEntity turns that TEXT back into a
     * list.
     */
    private final DMStringListConverter mGoodsNameArrConverter = new DMStringListConverter();
    private final DMStringListConverter mWidthArrConverter = new DMStringListConverter();
    private final DMStringListConverter mHeightArrConverter = new DMStringListConverter();
    private final DMStringListConverter mTitleArrConverter = new DMStringListConverter();
    private final DMStringListConverter mInfoArrConverter = new DMStringListConverter();
    public OrderLocalItemDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Both constructors only pass their arguments to AbstractDao; this form also hands over the
     * DaoSession.
     */
    public OrderLocalItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS, so calling it
        // when the table already exists does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns marked NOT NULL are the ones bindValues binds without a check. M_TITLE,
        // M_IMG_NAME_PRINT and the five *_ARR columns may be left unbound and so stored as NULL.
        // The trailing numbers are the cursor offsets that readEntity uses.
        db.execSQL("CREATE TABLE " + constraint + "\"ORDER_LOCAL_ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"M_VERSION\" TEXT NOT NULL ," + // 1: mVersion
                "\"M_PAY_TYPE\" INTEGER NOT NULL ," + // 2: mPayType
                "\"M_ORDER_ID\" TEXT NOT NULL ," + // 3: mOrderID
                "\"M_PAY\" INTEGER NOT NULL ," + // 4: mPay
                "\"M_TIME\" INTEGER NOT NULL ," + // 5: mTime
                "\"M_TITLE\" TEXT," + // 6: mTitle
                "\"M_WIDTH\" INTEGER NOT NULL ," + // 7: mWidth
                "\"M_HEIGHT\" INTEGER NOT NULL ," + // 8: mHeight
                "\"M_WHITE_BG\" INTEGER NOT NULL ," + // 9: mWhiteBG
                "\"M_IMG_NAME\" TEXT NOT NULL ," + // 10: mImgName
                "\"M_IMG_NAME_JPG\" TEXT NOT NULL ," + // 11: mImgNameJpg
                "\"M_IMG_NAME_PNG\" TEXT NOT NULL ," + // 12: mImgNamePng
                "\"M_IMG_NAME_PRINT\" TEXT," + // 13: mImgNamePrint
                "\"M_PRINT_WIDTH\" INTEGER NOT NULL ," + // 14: mPrintWidth
                "\"M_PRINT_HEIGHT\" INTEGER NOT NULL ," + // 15: mPrintHeight
                "\"M_GOODS_NAME_ARR\" TEXT," + // 16: mGoodsNameArr
                "\"M_WIDTH_ARR\" TEXT," + // 17: mWidthArr
                "\"M_HEIGHT_ARR\" TEXT," + // 18: mHeightArr
                "\"M_TITLE_ARR\" TEXT," + // 19: mTitleArr
                "\"M_INFO_ARR\" TEXT," + // 20: mInfoArr
                "\"M_COLOR_FLAG\" INTEGER NOT NULL );"); // 21: mColorFlag
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the result is DROP TABLE "ORDER_LOCAL_ITEM", which SQLite rejects
        // when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ORDER_LOCAL_ITEM\"";
        db.execSQL(sql);
    }

    /**
     * This binds through greenDAO's Database abstraction; the SQLiteStatement overload below must
     * bind exactly the same indexes in the same way.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, OrderLocalItem entity) {
        // Statements are reused between entities. Clearing first means any optional field this
        // entity skips is bound as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite assigns a fresh autoincrement _id on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // mVersion, mOrderID and the three image names are bound with no null check, matching
        // their NOT NULL columns. Their getters must return non-null values here.
        stmt.bindString(2, entity.getMVersion());
        stmt.bindLong(3, entity.getMPayType());
        stmt.bindString(4, entity.getMOrderID());
        // Booleans are stored as 1 or 0. readEntity reads them back as getShort(...) != 0.
        stmt.bindLong(5, entity.getMPay() ? 1L: 0L);
        stmt.bindLong(6, entity.getMTime());
 
        // Null optional fields are skipped. Because clearBindings ran first, they are stored as
        // NULL.
        String mTitle = entity.getMTitle();
        if (mTitle != null) {
            stmt.bindString(7, mTitle);
        }
        stmt.bindLong(8, entity.getMWidth());
        stmt.bindLong(9, entity.getMHeight());
        stmt.bindLong(10, entity.getMWhiteBG() ? 1L: 0L);
        stmt.bindString(11, entity.getMImgName());
        stmt.bindString(12, entity.getMImgNameJpg());
        stmt.bindString(13, entity.getMImgNamePng());
 
        String mImgNamePrint = entity.getMImgNamePrint();
        if (mImgNamePrint != null) {
            stmt.bindString(14, mImgNamePrint);
        }
        stmt.bindLong(15, entity.getMPrintWidth());
        stmt.bindLong(16, entity.getMPrintHeight());
 
        // A null list leaves the column NULL. readEntity then restores null without calling the
        // converter.
        List<String> mGoodsNameArr = entity.getMGoodsNameArr();
        if (mGoodsNameArr != null) {
            stmt.bindString(17, mGoodsNameArrConverter.convertToDatabaseValue(mGoodsNameArr));
        }
 
        List<String> mWidthArr = entity.getMWidthArr();
        if (mWidthArr != null) {
            stmt.bindString(18, mWidthArrConverter.convertToDatabaseValue(mWidthArr));
        }
 
        List<String> mHeightArr = entity.getMHeightArr();
        if (mHeightArr != null) {
            stmt.bindString(19, mHeightArrConverter.convertToDatabaseValue(mHeightArr));
        }
 
        List<String> mTitleArr = entity.getMTitleArr();
        if (mTitleArr != null) {
            stmt.bindString(20, mTitleArrConverter.convertToDatabaseValue(mTitleArr));
        }
 
        List<String> mInfoArr = entity.getMInfoArr();
        if (mInfoArr != null) {
            stmt.bindString(21, mInfoArrConverter.convertToDatabaseValue(mInfoArr));
        }
        stmt.bindLong(22, entity.getMColorFlag());
    }

    /**
     * This mirrors the Database overload above for a raw Android SQLiteStatement; any change made
     * to one overload must be made to the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, OrderLocalItem entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMVersion());
        stmt.bindLong(3, entity.getMPayType());
        stmt.bindString(4, entity.getMOrderID());
        stmt.bindLong(5, entity.getMPay() ? 1L: 0L);
        stmt.bindLong(6, entity.getMTime());
 
        String mTitle = entity.getMTitle();
        if (mTitle != null) {
            stmt.bindString(7, mTitle);
        }
        stmt.bindLong(8, entity.getMWidth());
        stmt.bindLong(9, entity.getMHeight());
        stmt.bindLong(10, entity.getMWhiteBG() ? 1L: 0L);
        stmt.bindString(11, entity.getMImgName());
        stmt.bindString(12, entity.getMImgNameJpg());
        stmt.bindString(13, entity.getMImgNamePng());
 
        String mImgNamePrint = entity.getMImgNamePrint();
        if (mImgNamePrint != null) {
            stmt.bindString(14, mImgNamePrint);
        }
        stmt.bindLong(15, entity.getMPrintWidth());
        stmt.bindLong(16, entity.getMPrintHeight());
 
        List<String> mGoodsNameArr = entity.getMGoodsNameArr();
        if (mGoodsNameArr != null) {
            stmt.bindString(17, mGoodsNameArrConverter.convertToDatabaseValue(mGoodsNameArr));
        }
 
        List<String> mWidthArr = entity.getMWidthArr();
        if (mWidthArr != null) {
            stmt.bindString(18, mWidthArrConverter.convertToDatabaseValue(mWidthArr));
        }
 
        List<String> mHeightArr = entity.getMHeightArr();
        if (mHeightArr != null) {
            stmt.bindString(19, mHeightArrConverter.convertToDatabaseValue(mHeightArr));
        }
 
        List<String> mTitleArr = entity.getMTitleArr();
        if (mTitleArr != null) {
            stmt.bindString(20, mTitleArrConverter.convertToDatabaseValue(mTitleArr));
        }
 
        List<String> mInfoArr = entity.getMInfoArr();
        if (mInfoArr != null) {
            stmt.bindString(21, mInfoArrConverter.convertToDatabaseValue(mInfoArr));
        }
        stmt.bindLong(22, entity.getMColorFlag());
    }

    @Override
    protected final Long updateKeyAfterInsert(OrderLocalItem entity, long rowId) {
        // For an INTEGER PRIMARY KEY table the row id returned by insert is the _id value. Writing
        // it into the entity lets later updates or deletes on the same object find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(OrderLocalItem entity) {
        // A null entity yields a null key here, while hasKey below expects a non-null entity.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OrderLocalItem entity) {
        // This is true whenever id is set, for example after updateKeyAfterInsert or after either
        // readEntity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // This tells AbstractDao that rows of this entity may be updated in place.
        return true;
    }
    
    @Override
    public OrderLocalItem readEntity(Cursor cursor, int offset) {
        // Arguments go to the OrderLocalItem constructor in column order, so that constructor's
        // parameter order must match. With offset 0, _id comes from column 0 and mColorFlag from
        // column 21; with offset 5 they would come from columns 5 and 26, so the same reader works
        // when these columns follow others in a query. Nullable columns are checked with isNull
        // first, so a NULL becomes null instead of a default value.
        OrderLocalItem entity = new OrderLocalItem( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // mVersion
            cursor.getInt(offset + 2), // mPayType
            cursor.getString(offset + 3), // mOrderID
            cursor.getShort(offset + 4) != 0, // mPay
            cursor.getLong(offset + 5), // mTime
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // mTitle
            cursor.getInt(offset + 7), // mWidth
            cursor.getInt(offset + 8), // mHeight
            cursor.getShort(offset + 9) != 0, // mWhiteBG
            cursor.getString(offset + 10), // mImgName
            cursor.getString(offset + 11), // mImgNameJpg
            cursor.getString(offset + 12), // mImgNamePng
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // mImgNamePrint
            cursor.getInt(offset + 14), // mPrintWidth
            cursor.getInt(offset + 15), // mPrintHeight
            cursor.isNull(offset + 16) ? null : mGoodsNameArrConverter.convertToEntityProperty(cursor.getString(offset + 16)), // mGoodsNameArr
            cursor.isNull(offset + 17) ? null : mWidthArrConverter.convertToEntityProperty(cursor.getString(offset + 17)), // mWidthArr
            cursor.isNull(offset + 18) ? null : mHeightArrConverter.convertToEntityProperty(cursor.getString(offset + 18)), // mHeightArr
            cursor.isNull(offset + 19) ? null : mTitleArrConverter.convertToEntityProperty(cursor.getString(offset + 19)), // mTitleArr
            cursor.isNull(offset + 20) ? null : mInfoArrConverter.convertToEntityProperty(cursor.getString(offset + 20)), // mInfoArr
            cursor.getInt(offset + 21) // mColorFlag
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, OrderLocalItem entity, int offset) {
        // This overwrites every field of an existing entity using the same column mapping as the
        // constructor form. A NULL _id therefore also sets id back to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMVersion(cursor.getString(offset + 1));
        entity.setMPayType(cursor.getInt(offset + 2));
        entity.setMOrderID(cursor.getString(offset + 3));
        entity.setMPay(cursor.getShort(offset + 4) != 0);
        entity.setMTime(cursor.getLong(offset + 5));
        entity.setMTitle(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMWidth(cursor.getInt(offset + 7));
        entity.setMHeight(cursor.getInt(offset + 8));
        entity.setMWhiteBG(cursor.getShort(offset + 9) != 0);
        entity.setMImgName(cursor.getString(offset + 10));
        entity.setMImgNameJpg(cursor.getString(offset + 11));
        entity.setMImgNamePng(cursor.getString(offset + 12));
        entity.setMImgNamePrint(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setMPrintWidth(cursor.getInt(offset + 14));
        entity.setMPrintHeight(cursor.getInt(offset + 15));
        // The converter runs only for non-NULL text. A NULL column sets the list to null.
        entity.setMGoodsNameArr(cursor.isNull(offset + 16) ? null : mGoodsNameArrConverter.convertToEntityProperty(cursor.getString(offset + 16)));
        entity.setMWidthArr(cursor.isNull(offset + 17) ? null : mWidthArrConverter.convertToEntityProperty(cursor.getString(offset + 17)));
        entity.setMHeightArr(cursor.isNull(offset + 18) ? null : mHeightArrConverter.convertToEntityProperty(cursor.getString(offset + 18)));
        entity.setMTitleArr(cursor.isNull(offset + 19) ? null : mTitleArrConverter.convertToEntityProperty(cursor.getString(offset + 19)));
        entity.setMInfoArr(cursor.isNull(offset + 20) ? null : mInfoArrConverter.convertToEntityProperty(cursor.getString(offset + 20)));
        entity.setMColorFlag(cursor.getInt(offset + 21));
     }
    
     /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the key column at offset+0 is read, so the key is available without building the
        // whole entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Properties of entity OrderLocalItem.
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals equal the cursor offsets and column names match the CREATE statement. Only Id
         * is flagged as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MVersion = new Property(1, String.class, "mVersion", false, "M_VERSION");
        public final static Property MPayType = new Property(2, int.class, "mPayType", false, "M_PAY_TYPE");
        public final static Property MOrderID = new Property(3, String.class, "mOrderID", false, "M_ORDER_ID");
        public final static Property MPay = new Property(4, boolean.class, "mPay", false, "M_PAY");
        public final static Property MTime = new Property(5, Long.class, "mTime", false, "M_TIME");
        public final static Property MTitle = new Property(6, String.class, "mTitle", false, "M_TITLE");
        public final static Property MWidth = new Property(7, int.class, "mWidth", false, "M_WIDTH");
        public final static Property MHeight = new Property(8, int.class, "mHeight", false, "M_HEIGHT");
        public final static Property MWhiteBG = new Property(9, boolean.class, "mWhiteBG", false, "M_WHITE_BG");
        public final static Property MImgName = new Property(10, String.class, "mImgName", false, "M_IMG_NAME");
        public final static Property MImgNameJpg = new Property(11, String.class, "mImgNameJpg", false, "M_IMG_NAME_JPG");
        public final static Property MImgNamePng = new Property(12, String.class, "mImgNamePng", false, "M_IMG_NAME_PNG");
        public final static Property MImgNamePrint = new Property(13, String.class, "mImgNamePrint", false, "M_IMG_NAME_PRINT");
        public final static Property MPrintWidth = new Property(14, int.class, "mPrintWidth", false, "M_PRINT_WIDTH");
        public final static Property MPrintHeight = new Property(15, int.class, "mPrintHeight", false, "M_PRINT_HEIGHT");
        /**
         * The five list properties are typed String because QueryBuilder compares against the
         * stored TEXT, not the List<String> held by the entity.
         */
        public final static Property MGoodsNameArr = new Property(16, String.class, "mGoodsNameArr", false, "M_GOODS_NAME_ARR");
        public final static Property MWidthArr = new Property(17, String.class, "mWidthArr", false, "M_WIDTH_ARR");
        public final static Property MHeightArr = new Property(18, String.class, "mHeightArr", false, "M_HEIGHT_ARR");
        public final static Property MTitleArr = new Property(19, String.class, "mTitleArr", false, "M_TITLE_ARR");
        public final static Property MInfoArr = new Property(20, String.class, "mInfoArr", false, "M_INFO_ARR");
        public final static Property MColorFlag = new Property(21, int.class, "mColorFlag", false, "M_COLOR_FLAG");
    }

}
