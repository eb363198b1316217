/*
 * Builds one ContactsListFragment for each user id in pageIds, in insertion order, and counts
 * pages by the size of that list, so callers add or remove ids and then call notifyDataSetChanged.
 * Fragments created in getItem are remembered by position as soft references so AccountFragment
 * can reach a live page through getPage. destroyItem forgets a position before the base class
 * tears its fragment down.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

class AccountPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Keyed by page position; a cleared soft reference or a missing key makes getPage return null.
	 */
	private SparseArray<SoftReference<ContactsListFragment>> fragmentRefs = new SparseArray<SoftReference<ContactsListFragment>>();
	private List<String> pageIds = new ArrayList<String>();

	final AccountFragment owner;

	public AccountPagerAdapter(final AccountFragment owner, final FragmentManager fm) {
		super(fm);
		this.owner = owner;
	}

	public ContactsListFragment getPage(int i) {
		SoftReference<ContactsListFragment> ref = fragmentRefs.get(i);
		return ref == null ? null : ref.get();
	}

	public void addPage(String userId) {
		pageIds.add(userId);
	}

	public void removePage(String userId) {
		// Removes the first equal id by value through List.remove(Object), not by position.
		pageIds.remove(userId);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragmentRefs.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return pageIds.size();
	}

	@Override
	public Fragment getItem(int position) {
		// The base adapter calls this when it needs a new fragment for a position, and the
		// reference is stored so getPage can return that fragment.
		ContactsListFragment fragment = ContactsListFragment.newInstance(pageIds.get(position));
		fragmentRefs.put(position, new SoftReference<ContactsListFragment>(fragment));
		return fragment;
	}
}
