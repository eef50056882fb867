/*
 * Holds one quiz item and carries it between screens as a Parcelable. The parcel stores choices,
 * answer, word, score and word id in that order, and the Parcel constructor must read them back in
 * the same order; the answered flag is not written.
 */
package com.syritix.vocabularybuilder.test;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

/**
 * One test item: a word, its answer, four choices, and the stored word score and word id used for
 * progress.
 */
public class Question implements Parcelable {
    private List<String> choices;
    private String answer, word;
    private int score, wordId;
    private boolean answered;

    public static final Creator<Question> CREATOR = new Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    public Question() {

    }

    public
    Question(Parcel src) {
        choices = src.readArrayList(String.class.getClassLoader());
        answer = src.readString();
        word = src.readString();
        score = src.readInt();
        wordId = src.readInt();
    }

    public List<String> getChoices() {
        return choices;
    }

    /**
     * Shuffles the given list in place, so the caller's list is reordered too and the answer's
     * position varies per question.
     */
    public void setChoices(List<String> choices) {
        this.choices = choices;
        Collections.shuffle(choices);
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(choices);
        dest.writeString(answer);
        dest.writeString(word);
        dest.writeInt(score);
        dest.writeInt(wordId);
    }

    /**
     * Stored word score; markButton reads it to decide which mastery state to write.
     */
    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getWordId() {
        return wordId;
    }

    public void setWordId(int wordId) {
        this.wordId = wordId;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }
}
