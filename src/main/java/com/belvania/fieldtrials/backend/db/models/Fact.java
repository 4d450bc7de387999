/*
 * Persists a fact row with 80 numbered slots, each holding a public file URL column and an
 * uploaded flag, for indexes 0 to 79. The index-based accessors build the column name from the
 * slot number with String.format and read or write it by name through DynamicValuesHelper or
 * reflection, so callers never touch the numbered fields directly. save merges the uploaded flags
 * with the stored row before updating, so a flag that is false in either copy ends up false.
 * N_MEASUREMENT_META bounds the range of slots that save walks.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import com.belvania.fieldtrials.backend.db.dao.FactDao;

import app.media.FileManager;

@DatabaseTable(daoClass = FactDao.class)
public class Fact extends AbstractFact {
    /**
     * Must match the count of mes_file_url_N and mes_uploaded_N fields, 0 to 79. save loops from 0
     * to N-1 and getUploaded throws for any index that has no matching field, so raising this
     * without adding fields makes save fail at the first missing index.
     */
    public static final int N_MEASUREMENT_META = 80;

    /**
     * URL columns for each slot, read by getFilePublicURL(n) under the name mes_file_url_<n>. The
     * name is built at runtime, so renaming any field breaks its lookup without a compile error.
     */
    @DatabaseField
    public String mes_file_url_0;
    @DatabaseField
    public String mes_file_url_1;
    @DatabaseField
    public String mes_file_url_2;
    @DatabaseField
    public String mes_file_url_3;
    @DatabaseField
    public String mes_file_url_4;
    @DatabaseField
    public String mes_file_url_5;
    @DatabaseField
    public String mes_file_url_6;
    @DatabaseField
    public String mes_file_url_7;
    @DatabaseField
    public String mes_file_url_8;
    @DatabaseField
    public String mes_file_url_9;
    @DatabaseField
    public String mes_file_url_10;
    @DatabaseField
    public String mes_file_url_11;
    @DatabaseField
    public String mes_file_url_12;
    @DatabaseField
    public String mes_file_url_13;
    @DatabaseField
    public String mes_file_url_14;
    @DatabaseField
    public String mes_file_url_15;
    @DatabaseField
    public String mes_file_url_16;
    @DatabaseField
    public String mes_file_url_17;
    @DatabaseField
    public String mes_file_url_18;
    @DatabaseField
    public String mes_file_url_19;
    @DatabaseField
    public String mes_file_url_20;
    @DatabaseField
    public String mes_file_url_21;
    @DatabaseField
    public String mes_file_url_22;
    @DatabaseField
    public String mes_file_url_23;
    @DatabaseField
    public String mes_file_url_24;
    @DatabaseField
    public String mes_file_url_25;
    @DatabaseField
    public String mes_file_url_26;
    @DatabaseField
    public String mes_file_url_27;
    @DatabaseField
    public String mes_file_url_28;
    @DatabaseField
    public String mes_file_url_29;
    @DatabaseField
    public String mes_file_url_30;
    @DatabaseField
    public String mes_file_url_31;
    @DatabaseField
    public String mes_file_url_32;
    @DatabaseField
    public String mes_file_url_33;
    @DatabaseField
    public String mes_file_url_34;
    @DatabaseField
    public String mes_file_url_35;
    @DatabaseField
    public String mes_file_url_36;
    @DatabaseField
    public String mes_file_url_37;
    @DatabaseField
    public String mes_file_url_38;
    @DatabaseField
    public String mes_file_url_39;
    @DatabaseField
    public String mes_file_url_40;
    @DatabaseField
    public String mes_file_url_41;
    @DatabaseField
    public String mes_file_url_42;
    @DatabaseField
    public String mes_file_url_43;
    @DatabaseField
    public String mes_file_url_44;
    @DatabaseField
    public String mes_file_url_45;
    @DatabaseField
    public String mes_file_url_46;
    @DatabaseField
    public String mes_file_url_47;
    @DatabaseField
    public String mes_file_url_48;
    @DatabaseField
    public String mes_file_url_49;
    @DatabaseField
    public String mes_file_url_50;
    @DatabaseField
    public String mes_file_url_51;
    @DatabaseField
    public String mes_file_url_52;
    @DatabaseField
    public String mes_file_url_53;
    @DatabaseField
    public String mes_file_url_54;
    @DatabaseField
    public String mes_file_url_55;
    @DatabaseField
    public String mes_file_url_56;
    @DatabaseField
    public String mes_file_url_57;
    @DatabaseField
    public String mes_file_url_58;
    @DatabaseField
    public String mes_file_url_59;
    @DatabaseField
    public String mes_file_url_60;
    @DatabaseField
    public String mes_file_url_61;
    @DatabaseField
    public String mes_file_url_62;
    @DatabaseField
    public String mes_file_url_63;
    @DatabaseField
    public String mes_file_url_64;
    @DatabaseField
    public String mes_file_url_65;
    @DatabaseField
    public String mes_file_url_66;
    @DatabaseField
    public String mes_file_url_67;
    @DatabaseField
    public String mes_file_url_68;
    @DatabaseField
    public String mes_file_url_69;
    @DatabaseField
    public String mes_file_url_70;
    @DatabaseField
    public String mes_file_url_71;
    @DatabaseField
    public String mes_file_url_72;
    @DatabaseField
    public String mes_file_url_73;
    @DatabaseField
    public String mes_file_url_74;
    @DatabaseField
    public String mes_file_url_75;
    @DatabaseField
    public String mes_file_url_76;
    @DatabaseField
    public String mes_file_url_77;
    @DatabaseField
    public String mes_file_url_78;
    /**
     * Last URL slot; index 79 equals N_MEASUREMENT_META - 1.
     */
    @DatabaseField
    public String mes_file_url_79;

    /**
     * The Java initializer and the column default are both false, so a new object and a row
     * inserted without this value agree.
     */
    @DatabaseField(defaultValue = "false")
    public boolean invalid = false;
    @DatabaseField(defaultValue = "false")
    public boolean optional = false;

    /**
     * Uploaded flags per slot, read reflectively by getUploaded and written by setUploaded under
     * the name mes_uploaded_<n>. Each flag starts true, both in Java and as the column default, so
     * a slot counts as uploaded until setUploaded(n, false) is called. getClass().getField sees
     * only public fields, so these must stay public.
     */
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_0 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_1 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_2 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_3 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_4 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_5 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_6 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_7 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_8 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_9 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_10 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_11 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_12 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_13 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_14 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_15 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_16 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_17 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_18 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_19 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_20 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_21 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_22 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_23 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_24 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_25 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_26 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_27 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_28 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_29 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_30 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_31 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_32 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_33 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_34 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_35 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_36 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_37 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_38 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_39 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_40 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_41 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_42 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_43 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_44 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_45 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_46 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_47 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_48 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_49 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_50 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_51 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_52 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_53 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_54 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_55 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_56 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_57 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_58 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_59 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_60 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_61 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_62 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_63 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_64 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_65 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_66 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_67 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_68 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_69 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_70 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_71 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_72 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_73 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_74 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_75 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_76 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_77 = true;
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_78 = true;
    /**
     * Last flag; save reads flags 0 to 79 on both copies, so every index in that range needs a
     * field here.
     */
    @DatabaseField(defaultValue = "true")
    public boolean mes_uploaded_79 = true;

    /**
     * Fetches the helper-managed value stored under the key mes_<n>, passing the string form of
     * BrameTorType.MULTI_PICTURES as the type and this fact as the owner, then casts the result; a
     * value of any other class throws ClassCastException. Locale.US keeps the digits ASCII
     * whatever the device locale, so mesNumber 12 always gives mes_12.
     */
    public MultiPicture getMultiPicture(int mesNumber) {
        return (MultiPicture) mesDynamicValuesHelper.
                get(String.format(Locale.US, "mes_%d", mesNumber), BrameTorType.MULTI_PICTURES.getStringValue(), this);
    }

    /**
     * Reads the URL column for the slot by name; for example, mesNumber 5 reads mes_file_url_5.
     */
    public String getFilePublicURL(int mesNumber) {
        return DynamicValuesHelper.dynamicGet(String.format(Locale.US, "mes_file_url_%d", mesNumber), this);
    }

    /**
     * Reads the value named mes_<n>, not mes_file_url_<n>, so it returns what is stored under that
     * key rather than the public URL.
     */
    public String getFilename(int mesNumber) {
        return DynamicValuesHelper.dynamicGet(String.format(Locale.US, "mes_%d", mesNumber), this);
    }

    /**
     * Reads mes_uploaded_<n> by reflection on the runtime class. getField also finds public fields
     * inherited from Fact, so subclasses work too. An index with no such field, such as 80 or -1,
     * surfaces as a RuntimeException wrapping NoSuchFieldException.
     */
    public boolean getUploaded(int mesNumber) {
        try {
            return getClass().getField(String.format(Locale.US, "mes_uploaded_%d", mesNumber)).getBoolean(this);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the slot's filename is null or empty; otherwise FileManager maps the name
     * to a File through fileForExtension rather than the pictureFile lookup that Extra uses.
     */
    public File getOutputFile(int mesNumber) {
        String filename = this.getFilename(mesNumber);
        if (TextUtils.isEmpty(filename)) {
            return null;
        } else {
            return FileManager.getInstance().fileForExtension(filename);
        }
    }

    /**
     * Writes mes_uploaded_<n> by name as the counterpart of getUploaded; for example,
     * setUploaded(3, false) clears mes_uploaded_3.
     */
    public void setUploaded(int mesNumber, boolean uploaded) {
        DynamicValuesHelper.dynamicSet(String.format(Locale.US, "mes_uploaded_%d", mesNumber), this, uploaded);
    }

    /**
     * No-argument constructor, which ORMLite needs to build objects when it reads rows.
     */
    public Fact() {
    }

    /**
     * Hands the source fact and the target dataset to AbstractFact; this body sets none of the
     * numbered fields itself.
     */
    public Fact(Fact f, Dataset dataset) {
        super(f, dataset);
    }

    /**
     * Sets only the UUID primary key; every other field keeps its initial value, so every uploaded
     * flag is true.
     */
    public Fact(UUID uuid) {
        id = uuid;
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper h, MetaCache c) {
        Dao<Fact, UUID> dao = h.getDao(Fact.class);
        // Loads the stored copy first, because the merge below needs its flags before the write.
        Fact current = dao.queryForId(id);
        if (current == null) {
            // A new row is written as it is, keeping whatever flags this object holds, which are
            // true by default.
            dao.create(this);
        } else {
            // a measurement stays uploaded only if both the stored and this copy say so
            for (int i = 0; i < N_MEASUREMENT_META; i++) {
                // Example: the stored mes_uploaded_2 is false and this copy's is true, which gives
                // false, so an upload still pending in the stored row stays pending.
                boolean uploaded = current.getUploaded(i) && getUploaded(i);
                setUploaded(i, uploaded);
            }
            // update overwrites the stored row with all of this object's columns, including the
            // merged flags and its URL values.
            dao.update(this);
        }
    }

}
