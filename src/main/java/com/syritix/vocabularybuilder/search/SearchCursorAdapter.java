/*
 * Binds suggestion rows from a cursor with SearchWord and SearchWordid columns to search_row
 * views. Tapping a title either puts the word into the search query or opens its result through
 * ActivityHome. SearchWordItem is a Parcelable that carries a word's id, text and favorite flag,
 * read from a cursor by column position.
 */
package com.syritix.vocabularybuilder.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syritix.vocabularybuilder.ActivityHome;
import com.syritix.vocabularybuilder.R;

/**
 *
 * Used for displaying suggested words in search view
 */
public class SearchCursorAdapter extends CursorAdapter {

    private ActivityHome activity;

    public SearchCursorAdapter(ActivityHome context, Cursor c, int flags) {
        super(context, c, flags);
        this.activity = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.search_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView title = view.findViewById(R.id.wordTitle);

        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks either column.
        String word = cursor.getString(cursor.getColumnIndexOrThrow("SearchWord"));
        int wordId = cursor.getInt(cursor.getColumnIndexOrThrow("SearchWordid"));
        title.setText(word);

        // A new listener is set on each bind because CursorAdapter reuses row views; it captures
        // this row's word and id.
        title.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // an id of -1 means the word has no database entry
                        if (wordId == -1) {
                            activity.setSearchQuery(word);
                        } else {
                            activity.openSearchResult(wordId, true);
                        }

                    }
                }
        );

    }

    public static class SearchWordItem implements Parcelable {

        private String word;
        private byte favorite;
        private int id;

        /**
         * Parcel and Intent extras need this to rebuild single items and arrays of items from
         * parcels.
         */
        public static final Parcelable.Creator<SearchWordItem> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return readFromParcel(source);
            }

            @Override
            public Object[] newArray(int size) {
                return createArray(size);
            }

            public SearchWordItem readFromParcel(Parcel in) {
                return new SearchWordItem(in);
            }

            public SearchWordItem[] createArray(int size) {
                return new SearchWordItem[size];
            }
        };

        /**
         * Reads columns by position: 0 is the id, 1 the word, 2 the favorite flag. The flag is
         * narrowed to a byte, so only its low eight bits survive.
         */
        public SearchWordItem(Cursor c) {
            id = c.getInt(0);
            setWord(c.getString(1));
            favorite = (byte)c.getInt(2);
        }

        /**
         * Reads fields in the order writeToParcel writes them (int, string, byte); changing one
         * order without the other corrupts the item.
         */
        protected SearchWordItem(Parcel in) {
            id = in.readInt();
            word = in.readString();
            favorite = in.readByte();
        }

        public String getWord() {
            return word;
        }

        public void setWord(String w) {
            word = w;
        }

        public int getId() {
            return id;
        }

        /**
         * Only a stored value of exactly 1 counts as favorite.
         */
        public boolean isFavorite() {
            return favorite == 1;
        }

        public int getFavoriteValue() {
            return favorite;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flag) {
            dest.writeInt(id);
            dest.writeString(word);
            dest.writeByte(favorite);
        }

    }

}
