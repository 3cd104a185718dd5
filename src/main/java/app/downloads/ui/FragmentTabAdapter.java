package app.downloads.ui;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import b.l.a.a_2;
import b.l.a.d_2;
import b.l.a.i;
import b.l.a.j;
import b.l.a.q;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over fragments added with addFragment. The page count comes from fragmentTags,
 * which addFragment keeps parallel with fragments.
 */
public class FragmentTabAdapter extends b.v.a.a_2 {
    public final i fragmentManager;

    public q currentTransaction = null;

    public d_2 currentFragment = null;

    public final List<d_2> fragments;

    public final List<String> fragmentTags = new ArrayList();

    public FragmentTabAdapter(i manager) {
        this.fragmentManager = manager;
        this.fragments = new ArrayList();
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // One transaction is opened lazily and reused by later calls until a(ViewGroup) runs it
        // and clears it.
        if (this.currentTransaction == null)
            this.currentTransaction = this.fragmentManager.a();
        this.currentTransaction.b((d_2)object);
    }

    @Override
    public int a() {
        return this.fragmentTags.size();
    }

    @Override
    public void b(ViewGroup container, int position, Object object) {
        d_2 selected = (d_2) object;
        d_2 fragment = this.currentFragment;
        // Acts only when the selection changes. The previous fragment gets false before the new
        // one gets true and becomes currentFragment.
        if (selected != fragment) {
            if (fragment != null) {
                fragment.e(false);
                this.currentFragment.f(false);
            }
            selected.e(true);
            selected.f(true);
            this.currentFragment = selected;
        }
    }

    @Override
    public void a(ViewGroup container) {
        q fragmentTransaction = this.currentTransaction;
        if (fragmentTransaction != null) {
            // Executes the pending transaction right away
            a_2 record = (a_2) fragmentTransaction;
            if (record.i) {
                throw new IllegalStateException("This transaction is already being added to the back stack");
            }
            j manager = record.a;
            // If manager.n is null or manager.u is set, nothing runs, but the transaction is still
            // cleared below and so dropped.
            if (manager.n != null && !manager.u) {
                manager.c(true);
                record.a(manager.x, manager.y);
                manager.c_4 = true;
                try {
                    manager.c(manager.x, manager.y);
                } finally {
                    // Runs even when manager.c throws.
                    manager.g();
                }
                manager.o();
                manager.e();
            }
            this.currentTransaction = null;
        }
    }

    /**
     * Incoming state is ignored and d() returns null, so this adapter restores nothing.
     */
    @Override
    public void a(Parcelable state, ClassLoader loader) {}

    @Override
    public boolean a(View view, Object object) {
        return ((d_2)object).J == view;
    }

    @Override
    public void b(ViewGroup container) {
        // -1 is View.NO_ID; the container must have an id.
        if (container.getId() != -1)
            return;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ViewPager with adapter ");
        stringBuilder.append(this);
        stringBuilder.append(" requires a view id");
        throw new IllegalStateException(stringBuilder.toString());
    }

    @Override
    public Parcelable d() {
        return null;
    }

    /**
     * Example: viewId 7 and id 2 give "android:switcher:7:2".
     */
    public static String makeFragmentName(int viewId, long id) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("android:switcher:");
        stringBuilder.append(viewId);
        stringBuilder.append(":");
        stringBuilder.append(id);
        return stringBuilder.toString();
    }

    public void addFragment(d_2 fragment, String item) {
        this.fragments.add(fragment);
        this.fragmentTags.add(item);
    }
}
