/*
 * Defines the stamp data model as nested Parcelable classes, so stamp packs, single stamp images,
 * validity results and grouped listings can be passed between Android components in a Parcel. Each
 * class writes its fields in a fixed order in writeToParcel and reads them back in the same order
 * in its protected Parcel constructor, which its CREATOR calls. The container classes nest the
 * others: ValidStamps holds ValidStamp items, PackResult holds a Pack and its Entry list, and
 * CornerResult holds five Packs groups. Lists are preceded by a presence byte, so a null list
 * comes back as null rather than empty.
 */
package com.renvetro.ss.teamnote_chatt.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The outer class only groups the nested types; it has no fields and does not implement Parcelable
 * itself.
 */
public class StampEntity {

    /**
     * Pairs a code with an object type; the two fields travel as a string and then an int.
     */
    public static class ConditionStamp implements Parcelable {
        public String code;
        public int object_type;

        /**
         * Android looks up this static CREATOR field by reflection when unmarshalling, so removing
         * or renaming it makes reading a ConditionStamp from a Parcel fail.
         */
        public static final Parcelable.Creator<ConditionStamp> CREATOR = new Parcelable.Creator<ConditionStamp>() {
            public ConditionStamp createFromParcel(Parcel in) {
                return new ConditionStamp(in);
            }

            public ConditionStamp[] newArray(int size) {
                return new ConditionStamp[size];
            }
        };

        /**
         * Leaves code null and object_type 0 until the caller fills them in.
         */
        public ConditionStamp() {
        }

        @Override
        public int describeContents() {
            // Zero declares that the parcelled data contains no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must mirror the Parcel constructor, string first and then int; swapping
            // one side makes every later value read the wrong bytes.
            dest.writeString(this.code);
            dest.writeInt(this.object_type);
        }

        protected ConditionStamp(Parcel in) {
            // A code written as null with writeString reads back as null here.
            this.code = in.readString();
            this.object_type = in.readInt();
        }
    }

    /**
     * Records whether the stamp with this code is valid.
     */
    public static class ValidStamp implements Parcelable {
        public String code;
        public boolean is_valid;

        public static final Parcelable.Creator<ValidStamp> CREATOR = new Parcelable.Creator<ValidStamp>() {
            public ValidStamp createFromParcel(Parcel in) {
                return new ValidStamp(in);
            }

            public ValidStamp[] newArray(int size) {
                return new ValidStamp[size];
            }
        };

        public ValidStamp() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.code);
            // The flag is stored as a single byte, 1 for true and 0 for false.
            dest.writeByte(this.is_valid ? (byte) 1 : 0);
        }

        protected ValidStamp(Parcel in) {
            this.code = in.readString();
            // Any non-zero byte reads back as true, so only 0 maps to false.
            this.is_valid = in.readByte() != 0;
        }
    }

    /**
     * Carries an http_status number, a status string and the list of ValidStamp results.
     */
    public static class ValidStamps implements Parcelable {

        public int http_status;
        public String status;
        public List<ValidStamp> stamps;

        public static final Parcelable.Creator<ValidStamps> CREATOR = new Parcelable.Creator<ValidStamps>() {
            @Override
            public ValidStamps createFromParcel(Parcel source) {
                return new ValidStamps(source);
            }

            @Override
            public ValidStamps[] newArray(int size) {
                return new ValidStamps[size];
            }
        };

        public ValidStamps() {

        }

        protected ValidStamps(Parcel in) {
            this.http_status = in.readInt();
            this.status = in.readString();
            // A leading byte of 0x01 means a list follows; any other value leaves stamps null. For
            // example, an empty list is written as 0x01 plus a zero-length list and reads back as
            // an empty ArrayList, while null is written as 0x00 and reads back as null.
            if (in.readByte() == 0x01) {
                this.stamps = new ArrayList<ValidStamp>();
                // readList appends into the list it is given, so the list must be created first;
                // the class loader lets the Parcel rebuild each ValidStamp element through its
                // CREATOR.
                in.readList(this.stamps, ValidStamp.class.getClassLoader());
            } else {
                this.stamps = null;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.http_status);
            dest.writeString(this.status);
            // This null test must stay in step with the constructor's flag check, or the reader
            // will try to read a list that was never written.
            if (this.stamps == null) {
                dest.writeByte((byte) 0x00);
            } else {
                dest.writeByte((byte) 0x01);
                // writeList writes each element with writeValue, tagging each ValidStamp as a
                // Parcelable so readList can rebuild it.
                dest.writeList(this.stamps);
            }
        }

    }

    /**
     * One stamp image: key, image name, density, full and thumbnail URLs, an enabled flag and
     * charge fields.
     */
    public static class Entry implements Parcelable {
        public String key;
        public String image;
        public int density;
        public String image_url;
        public String thumb_url;
        public boolean isEnabled;

        public int is_charge;
        public long charge_amount;

        public Entry() {
        }

        /**
         * Field order and types here, including isEnabled as a byte and charge_amount as a long,
         * must match writeToParcel one for one.
         */
        protected Entry(Parcel in) {
            this.key = in.readString();
            this.image = in.readString();
            this.density = in.readInt();
            this.image_url = in.readString();
            this.thumb_url = in.readString();
            this.isEnabled = in.readByte() != 0;

            this.is_charge = in.readInt();
            // Read as a long to match writeLong; int and long take different widths in the Parcel,
            // so a type mismatch would corrupt this value.
            this.charge_amount = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.key);
            dest.writeString(this.image);
            dest.writeInt(this.density);
            dest.writeString(this.image_url);
            dest.writeString(this.thumb_url);
            dest.writeByte(this.isEnabled ? (byte) 1 : 0);

            dest.writeInt(this.is_charge);
            dest.writeLong(this.charge_amount);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Entry> CREATOR = new Parcelable.Creator<Entry>() {
            @Override
            public Entry createFromParcel(Parcel source) {
                return new Entry(source);
            }

            @Override
            public Entry[] newArray(int size) {
                return new Entry[size];
            }
        };
    }

    /**
     * Describes a stamp pack: identity and text, version, thumbnail, download progress, a delete
     * selection flag, pricing, download limits and a free-form object_value map.
     */
    public static class Pack implements Parcelable {
        public String code;
        public String name;
        public String text;
        public String copy;
        public int version;
        public String thumb_url;
        public int progress;
        public boolean checkDelete;

        public int status;
        public boolean isSound;
        public int is_charge;
        public long charge_amount;
        public int is_download;
        public int is_download_limited;
        public int validity_period;
        public int object_type;
        public HashMap<String, Object> object_value;
        public String limited_date;

        public Pack() {
        }

        /**
         * Parcel order differs from field declaration order: object_type and object_value come
         * before is_download here, exactly as in writeToParcel, and only the Parcel order has to
         * agree between the two methods.
         */
        protected Pack(Parcel in) {
            this.code = in.readString();
            this.name = in.readString();
            this.text = in.readString();
            this.copy = in.readString();
            this.version = in.readInt();
            this.thumb_url = in.readString();
            this.progress = in.readInt();
            this.checkDelete = in.readByte() != 0;

            this.status = in.readInt();
            this.isSound = in.readByte() != 0;
            this.is_charge = in.readInt();
            this.charge_amount = in.readLong();
            this.object_type = in.readInt();
            // readValue returns the map that was written, or null if object_value was null; the
            // cast is unchecked, so the map's values must be types Parcel.writeValue supports or
            // writing fails at runtime.
            this.object_value = (HashMap<String, Object>) in.readValue(HashMap.class.getClassLoader());
            this.is_download = in.readInt();
            this.is_download_limited = in.readInt();
            this.validity_period = in.readInt();
            this.limited_date = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.code);
            dest.writeString(this.name);
            dest.writeString(this.text);
            dest.writeString(this.copy);
            dest.writeInt(this.version);
            dest.writeString(this.thumb_url);
            dest.writeInt(this.progress);
            dest.writeByte(this.checkDelete ? (byte) 1 : 0);

            dest.writeInt(this.status);
            dest.writeByte(this.isSound ? (byte) 1 : 0);
            dest.writeInt(this.is_charge);
            dest.writeLong(this.charge_amount);
            dest.writeInt(this.object_type);
            // writeValue tags the map with its type, so a null map round-trips as null without a
            // separate presence byte.
            dest.writeValue(this.object_value);
            dest.writeInt(this.is_download);
            dest.writeInt(this.is_download_limited);
            dest.writeInt(this.validity_period);
            dest.writeString(this.limited_date);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Pack> CREATOR = new Parcelable.Creator<Pack>() {
            @Override
            public Pack createFromParcel(Parcel source) {
                return new Pack(source);
            }

            @Override
            public Pack[] newArray(int size) {
                return new Pack[size];
            }
        };
    }

    /**
     * Wraps a list of Pack objects so a whole group can be passed, or nested in CornerResult, as
     * one value.
     */
    public static class Packs implements Parcelable {
        public List<Pack> packs;

        public Packs() {
        }

        protected Packs(Parcel in) {
            // Same presence-byte scheme as ValidStamps: 0x01 followed by the list, otherwise packs
            // stays null.
            if (in.readByte() == 0x01) {
                packs = new ArrayList<>();
                in.readList(packs, Pack.class.getClassLoader());
            } else {
                packs = null;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (packs == null) {
                dest.writeByte((byte) 0x00);
            } else {
                dest.writeByte((byte) 0x01);
                dest.writeList(packs);
            }
        }

        public static final Parcelable.Creator<Packs> CREATOR = new Parcelable.Creator<Packs>() {
            @Override
            public Packs createFromParcel(Parcel source) {
                return new Packs(source);
            }

            @Override
            public Packs[] newArray(int size) {
                return new Packs[size];
            }
        };
    }

    /**
     * Couples a status string with one Pack and one Entry.
     */
    public static class EntryResult implements Parcelable {
        public String status;
        public Pack pack;
        public Entry entry;

        public EntryResult() {
        }

        protected EntryResult(Parcel in) {
            this.status = in.readString();
            // Nested objects go through readValue, which reads the type tag written by writeValue
            // and yields null when null was written, so either pack or entry may be absent after
            // reading.
            this.pack = (Pack) in.readValue(Pack.class.getClassLoader());
            this.entry = (Entry) in.readValue(Entry.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written in status, pack, entry order to match the Parcel constructor.
            dest.writeString(this.status);
            dest.writeValue(this.pack);
            dest.writeValue(this.entry);
        }

        public static final Parcelable.Creator<EntryResult> CREATOR = new Parcelable.Creator<EntryResult>() {
            @Override
            public EntryResult createFromParcel(Parcel source) {
                return new EntryResult(source);
            }

            @Override
            public EntryResult[] newArray(int size) {
                return new EntryResult[size];
            }
        };
    }

    /**
     * A status string, one Pack and the Entry items that belong to it.
     */
    public static class PackResult implements Parcelable {

        public String status;
        public Pack pack;
        public List<Entry> entries;

        public PackResult() {
        }

        protected PackResult(Parcel in) {
            this.status = in.readString();
            this.pack = (Pack) in.readValue(Pack.class.getClassLoader());
            // The entries list uses an explicit presence byte, while the pack relies on the null
            // tag that writeValue writes itself.
            if (in.readByte() == 0x01) {
                this.entries = new ArrayList<>();
                in.readList(this.entries, Entry.class.getClassLoader());
            } else {
                this.entries = null;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.status);
            dest.writeValue(this.pack);
            if (this.entries == null) {
                dest.writeByte((byte) 0x00);
            } else {
                dest.writeByte((byte) 0x01);
                dest.writeList(this.entries);
            }
        }

        public static final Parcelable.Creator<PackResult> CREATOR = new Parcelable.Creator<PackResult>() {
            @Override
            public PackResult createFromParcel(Parcel source) {
                return new PackResult(source);
            }

            @Override
            public PackResult[] newArray(int size) {
                return new PackResult[size];
            }
        };
    }

    /**
     * Groups stamp packs into five Packs sets, hot, all, own, free and charge, any of which may be
     * null.
     */
    public static class CornerResult implements Parcelable {
        public String status;
        public Packs hot;
        public Packs all;
        public Packs own;

        public Packs free;
        public Packs charge;

        public CornerResult() {
        }

        /**
         * The five groups are read in the same hot, all, own, free, charge order in which they are
         * written; a new group must be added at the same position on both sides.
         */
        protected CornerResult(Parcel in) {
            this.status = in.readString();
            this.hot = (Packs) in.readValue(Packs.class.getClassLoader());
            this.all = (Packs) in.readValue(Packs.class.getClassLoader());
            this.own = (Packs) in.readValue(Packs.class.getClassLoader());

            this.free = (Packs) in.readValue(Packs.class.getClassLoader());
            this.charge = (Packs) in.readValue(Packs.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each Packs is written with writeValue, so a null group costs only a type tag and
            // reads back as null.
            dest.writeString(this.status);
            dest.writeValue(this.hot);
            dest.writeValue(this.all);
            dest.writeValue(this.own);

            dest.writeValue(this.free);
            dest.writeValue(this.charge);
        }

        public static final Parcelable.Creator<CornerResult> CREATOR = new Parcelable.Creator<CornerResult>() {
            @Override
            public CornerResult createFromParcel(Parcel source) {
                return new CornerResult(source);
            }

            @Override
            public CornerResult[] newArray(int size) {
                return new CornerResult[size];
            }
        };
    }
}
