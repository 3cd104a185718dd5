/*
 * Extends the AndroidX view saved state with a map from string keys to Bundles, so separate parts
 * of a view can each keep their own state under a key. The Parcel layout is fixed: the superclass
 * state, then an int count, a String array of keys and a typed Bundle array, both in map index
 * order. The reading constructor consumes these in the same order, so writeToParcel and that
 * constructor must change together.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {
    public final SimpleArrayMap<String, Bundle> states;

    /**
     * Both create methods go through the same constructor; the one without a class loader passes
     * null for it.
     */
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(Parcel parcel) {
            return new ExtendableSavedState(parcel, null);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new ExtendableSavedState(parcel, classLoader);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };

    public ExtendableSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        // Keys and bundles are read into arrays sized by the count and then paired by index, so an
        // empty map writes a count of 0 and restores as an empty map.
        int size = parcel.readInt();
        String[] keys = new String[size];
        parcel.readStringArray(keys);
        Bundle[] bundles = new Bundle[size];
        parcel.readTypedArray(bundles, Bundle.CREATOR);
        this.states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            this.states.put(keys[i], bundles[i]);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(getSuperState(), flags);
        int size = this.states.size();
        parcel.writeInt(size);
        String[] keys = new String[size];
        Bundle [] bundles = new Bundle[size];
        int i = 0;
        while (i < size) {
            keys[i] = this.states.keyAt(i);
            bundles[i] = this.states.valueAt(i);
            i++;
        }
        parcel.writeStringArray(keys);
        parcel.writeTypedArray(bundles, 0);
    }

    @Override
    public String toString() {
        return new StringBuilder("ExtendableSavedState{").append(Integer.toHexString(System.identityHashCode(this))).append(" states=").append(this.states).append("}").toString();
    }

    public ExtendableSavedState(Parcelable parcelable) {
        super(parcelable);
        this.states = new SimpleArrayMap<>();
    }
}
