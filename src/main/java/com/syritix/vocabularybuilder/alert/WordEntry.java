/*
 * One vocabulary word with its pronunciation, meaning, example, related words and small numeric
 * attributes. It is built from a cursor row of the word or custom table, or from a Parcel, and it
 * is also Serializable. Most string getters return an empty string for null so callers can use the
 * value directly, while toString reads the raw fields.
 */
package com.syritix.vocabularybuilder.alert;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class WordEntry implements Parcelable, Serializable {
    private int wordId;
    /**
     * level is a short and category, priority, state and flags are bytes; their setters take an
     * int and cast, so values outside the range wrap, for example setPriority(200) stores -56.
     */
    private short level;
    private byte category;
    private String word;
    private String pronunciation;
    private String derivatives;
    private String meaning;
    private String example; //Example usage of the word
    private byte priority;
    private byte state;
    private String synonyms;
    private String antonyms;
    private String variant;
    private byte flags;
    private String firstUse;
    private String usage;
    /**
     * Has a getter only and no cursor column here, so it stays 0 unless a parcel restores it.
     */
    private int rank;

    public WordEntry() {

    }

    /**
     * Columns are read by fixed position. For "word", columns 1 to 15 fill level through usage.
     * For "custom", only word, meaning, example and priority come from columns 1 to 4. Any other
     * table name sets only the id.
     */
    public WordEntry(Cursor cursor, String tableName) {
        switch (tableName) {
            case "word":
                setLevel(cursor.getInt(1));
                setWord(cursor.getString(2));
                setPronunciation(cursor.getString(3));
                setDerivatives(cursor.getString(4));
                setVariant(cursor.getString(5));
                setMeaning(cursor.getString(6));
                setExample(cursor.getString(7));
                setPriority(cursor.getInt(8));
                setState(cursor.getInt(9));
                setCategory(cursor.getInt(10));
                setSynonyms(cursor.getString(11));
                setAntonyms(cursor.getString(12));
                setFlags(cursor.getInt(13));
                setFirstUse(cursor.getString(14));
                setUsage(cursor.getString(15));
                break;

            case "custom":
                setWord(cursor.getString(1));
                setMeaning(cursor.getString(2));
                setExample(cursor.getString(3));
                setPriority(cursor.getInt(4));
                break;
        }

        // Column 0 is the id for every table name, read after the switch.
        setWordId(cursor.getInt(0));
    }

    /**
     * Ints are cast back to short and byte, reversing the widening in writeToParcel; the read
     * order must match that method.
     */
    public WordEntry(Parcel in) {
        this.wordId = in.readInt();
        this.level = (short) in.readInt();
        this.category = (byte) in.readInt();
        this.word = in.readString();
        this.pronunciation = in.readString();
        this.derivatives = in.readString();
        this.meaning = in.readString();
        this.example = in.readString();
        this.priority = (byte) in.readInt();
        this.state = (byte) in.readInt();
        this.synonyms = in.readString();
        this.antonyms = in.readString();
        this.variant = in.readString();
        this.flags = (byte) in.readInt();
        this.firstUse = in.readString();
        this.usage = in.readString();
        this.rank = in.readInt();
    }

    /**
     * A raw Creator; the Parcelable machinery finds it through this static field.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public WordEntry createFromParcel(Parcel in) {
            return new WordEntry(in);
        }

        @Override
        public WordEntry[] newArray(int size) {
            return new WordEntry[size];
        }
    };

    public byte getState() {
        return state;
    }

    public void setState(int state) {
        this.state = (byte) state;
    }

    public String getDerivatives() {
        // Null becomes "" here and in the other string getters, so they never return null.
        if (derivatives == null) return "";
        return derivatives;
    }

    public void setDerivatives(String derivatives) {
        this.derivatives = derivatives;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public void setWordId(int id) {
        this.wordId = id;
    }

    public int getWordId() {
        return wordId;
    }

    public String getExample() {
        if (example == null) return "";
        return example;
    }

    public void setLevel(int level) {
        this.level = (short) level;
    }

    public void setMeaning(String meaning) {
        this.meaning = meaning;
    }

    public void setPronunciation(String pronunciation) {
        this.pronunciation = pronunciation;
    }

    public void setCategory(int category) {
        this.category = (byte) category;
    }

    public String getMeaning() {
        if (meaning == null) {
            return "";
        }

        return meaning;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public byte getPriority() {
        // Any stored priority below 2, including 0 and negatives, is reported as 1; for example 0
        // gives 1 and 3 gives 3.
        if(priority < 2) {
            return 1;
        }
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = (byte) priority;
    }

    public String getPronunciation() {
        if(pronunciation == null) return "";
        return pronunciation;
    }

    public void setFirstUse(String firstUse) {
        this.firstUse = firstUse;
    }

    public String getWord() {
        if (word == null) return "";
        return word;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public int getRank() {
        return rank;
    }

    public String getFirstUse() {
        if(firstUse == null) return "";
        return firstUse;
    }

    public void setSynonyms(String synonyms) {
        this.synonyms = synonyms;
    }

    public String getSynonyms() {
        if (synonyms == null) return "";
        return synonyms;
    }

    public void setAntonyms(String antonyms) {
        this.antonyms = antonyms;
    }

    public String getAntonyms() {
        if(antonyms == null) return "";
        return antonyms;
    }

    public String getVariant() {
        if(variant == null) return "";
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = (byte) flags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.wordId);
        dest.writeInt(this.level);
        dest.writeInt(this.category);
        dest.writeString(this.word);
        dest.writeString(this.pronunciation);
        dest.writeString(this.derivatives);
        dest.writeString(this.meaning);
        dest.writeString(this.example);
        dest.writeInt(this.priority);
        dest.writeInt(this.state);
        dest.writeString(this.synonyms);
        dest.writeString(this.antonyms);
        dest.writeString(this.variant);
        dest.writeInt(this.flags);
        dest.writeString(this.firstUse);
        dest.writeString(this.usage);
        dest.writeInt(this.rank);
    }

    @Override
    public String toString() {
        // Reads the raw fields, so a null word or meaning prints as "null". An empty optional
        // field prints a marker such as "example = null " in place of its value.
        return "Word='" + word + '\'' +
                (TextUtils.isEmpty(pronunciation) ? "phonetic = null " : "; Pronunciation ='" + pronunciation + "'")
                + (TextUtils.isEmpty(derivatives) ? "derivatives = null " : "; Derivatives ='" + derivatives + "'")
                + ", Meaning ='" + meaning + '\''
                + (TextUtils.isEmpty(example) ? "example = null " : "; Example ='" + example + "'")
                + (TextUtils.isEmpty(synonyms) ? "synonyms = null " : "; Synonyms='" + synonyms + "'")
                + (TextUtils.isEmpty(antonyms) ? "antonyms = null " : "; Antonyms='" + antonyms + "'")
                + (TextUtils.isEmpty(firstUse) ? "firstUse = null " : "; First Used='" + firstUse + "'");
    }


}
