/*
 * Indexes cache entries by key and threads them through two intrusive doubly linked lists. The
 * first holds every entry by recency, with hotHead newest and hotTail oldest. The second holds
 * state-4 entries by stamp, with coldHead newest and coldTail oldest. LruEntry.setState reports
 * every state change to onStateChanged, which keeps the byte weight and the state-4 count
 * (hotCount) correct and trims when a limit is passed. Weight trimming drops data from the oldest
 * end of the full list. Count trimming clears the pending count of the oldest unlocked state-4
 * entry and pushes that count onto freeIds for takeFreeId. Stamps are copied from epoch, which
 * only renumberEpochs advances.
 */
package app.lrucache;

import android.util.LongSparseArray;

import java.util.ArrayDeque;
import java.util.ArrayList;

import app.geo.TileKey;

public class SegmentedLruCache {
	/**
	 * Maps keys to entries. put adds entries, and unlink removes an entry when it leaves the full
	 * list.
	 */
	private final LongSparseArray index = new LongSparseArray(100);
	/**
	 * weight is the sum of the data lengths of entries counted in state 2 or 4, compared against
	 * maxWeight.
	 */
	private int maxCount, maxWeight, weight;
	private LruEntry coldTail, coldHead;
	/**
	 * Number of entries currently in state 4, kept under maxCount by trimCount.
	 */
	private int hotCount;
	private LruEntry hotHead = null;
	private LruEntry hotTail = null;
	/**
	 * Copied into an entry's stamp each time moveToHot puts it at hotHead.
	 */
	private int epoch;
	/**
	 * Stack of recycled nonzero pending counts, which takeFreeId hands out again.
	 */
	private ArrayDeque freeIds;

	// Every entry sits in the list of all entries (newer/older); entries in state 4
	// are also kept in a second list (after/before) ordered by their stamp.
	public class LruEntry extends CacheEntry {
		private LruEntry foldNewer;
		private LruEntry foldOlder;

		private LruEntry global_newer;
		private LruEntry global_older;

		boolean inFold;
		/**
		 * Stamp copied from epoch on each access. It orders the second list and is shifted by
		 * renumberEpochs.
		 */
		private int seq;

		LruEntry(TileKey source) {
			super(source);
			this.foldOlder = null;
			this.global_newer = null;
			this.global_older = null;
			this.foldNewer = null;
			this.inFold = false;
		}

		static void setBefore(LruEntry entry, LruEntry before) {
			entry.foldOlder = before;
		}

		static void setNewer(LruEntry entry, LruEntry newer) {
			entry.global_newer = newer;
		}

		static void setAfter(LruEntry entry, LruEntry after) {
			entry.foldNewer = after;
		}

		static int getStamp(LruEntry entry) {
			return entry.seq;
		}

		static LruEntry getOlder(LruEntry entry) {
			return entry.global_older;
		}

		static LruEntry getBefore(LruEntry entry) {
			return entry.foldOlder;
		}

		static LruEntry getNewer(LruEntry entry) {
			return entry.global_newer;
		}

		static LruEntry getAfter(LruEntry entry) {
			return entry.foldNewer;
		}

		static void setStamp(LruEntry entry, int stamp) {
			entry.seq = stamp;
		}

		static void setOlder(LruEntry entry, LruEntry older) {
			entry.global_older = older;
		}

		public boolean isInFold() {
			return this.inFold;
		}

		public void setInFold(boolean inFold) {
			this.inFold = inFold;
		}

		@Override
		protected void setState(int i) {
			// The cache is notified before the field changes, so getState still returns the old
			// value during the hook. Setting the same value does nothing.
			if (i != this.state) {
				onStateChanged(this, i, this.state);
				this.state = i;
			}
		}
	}

	public SegmentedLruCache(int maxWeight, int maxCount) {
		this.hotTail = null;
		this.coldHead = null;
		this.coldTail = null;
		this.weight = 0;
		this.hotCount = 0;
		this.maxWeight = maxWeight;
		this.maxCount = maxCount;
		this.epoch = 0;
		this.freeIds = new ArrayDeque();
	}

	private void moveToColdHead(LruEntry newValue) {
		newValue.inFold = true;
		LruEntry insPoint = this.coldHead;
		// Walks from the newest end toward older entries until it finds one whose stamp is not
		// greater than this entry's. The entry is then linked just newer than that one, or becomes
		// coldTail if none is found.
		while (insPoint != null && LruEntry.getStamp(insPoint) > LruEntry.getStamp(newValue)) {
			insPoint = LruEntry.getBefore(insPoint);
		}
		if (LruEntry.getAfter(newValue) != null) {
			LruEntry.setBefore(LruEntry.getAfter(newValue), LruEntry.getBefore(newValue));
		}
		if (LruEntry.getBefore(newValue) != null) {
			LruEntry.setAfter(LruEntry.getBefore(newValue), LruEntry.getAfter(newValue));
		} else if (newValue == this.coldTail) {
			this.coldTail = LruEntry.getAfter(newValue);
		}
		if (insPoint == null) {
			if (this.coldTail != null) {
				LruEntry.setBefore(this.coldTail, newValue);
			}
			LruEntry.setAfter(newValue, this.coldTail);
			LruEntry.setBefore(newValue, null);
			this.coldTail = newValue;
			return;
		}
		LruEntry.setAfter(newValue, LruEntry.getAfter(insPoint));
		if (LruEntry.getAfter(newValue) != null) {
			LruEntry.setBefore(LruEntry.getAfter(newValue), newValue);
		}
		LruEntry.setBefore(newValue, insPoint);
		LruEntry.setAfter(insPoint, newValue);
	}

	private void onAccess(LruEntry startEntry, boolean countAsUse, boolean recreating) {
		if (recreating) {
			moveToHot(startEntry);
		}
		if (countAsUse) {
			// An entry stamped at least as new as hotHead is pushed onto coldHead. An older stamp
			// is inserted at its stamp position instead. With recreating set, moveToHot has just
			// made this entry hotHead, so the first branch is taken.
			if (this.coldHead == null || LruEntry.getStamp(this.hotHead) <= LruEntry.getStamp(startEntry)) {
				if (startEntry != this.coldHead) {
					moveToCold(startEntry);
					return;
				}
				return;
			}
			moveToColdHead(startEntry);
		}
	}

	private void unlink(LruEntry startEntry, boolean countedAsUse, boolean recreating) {
		// The first flag takes the entry out of the state-4 list, and the second takes it out of
		// the full list and the index. Either flag can be set alone.
		if (countedAsUse) {
			if (startEntry == this.coldTail) {
				this.coldTail = LruEntry.getAfter(startEntry);
				if (LruEntry.getAfter(startEntry) != null) {
					LruEntry.setBefore(LruEntry.getAfter(startEntry), null);
				}
			} else {
				if (LruEntry.getAfter(startEntry) != null) {
					LruEntry.setBefore(LruEntry.getAfter(startEntry), LruEntry.getBefore(startEntry));
				}
				if (LruEntry.getBefore(startEntry) != null) {
					LruEntry.setAfter(LruEntry.getBefore(startEntry), LruEntry.getAfter(startEntry));
				}
			}
			if (startEntry == this.coldHead) {
				this.coldHead = LruEntry.getBefore(startEntry);
			}
			startEntry.inFold = false;
			LruEntry.setBefore(startEntry, null);
			LruEntry.setAfter(startEntry, null);
		}
		if (recreating) {
			if (startEntry == this.hotTail) {
				this.hotTail = LruEntry.getNewer(startEntry);
				if (LruEntry.getNewer(startEntry) != null) {
					LruEntry.setOlder(LruEntry.getNewer(startEntry), null);
				}
			} else {
				if (LruEntry.getNewer(startEntry) != null) {
					LruEntry.setOlder(LruEntry.getNewer(startEntry), LruEntry.getOlder(startEntry));
				}
				if (LruEntry.getOlder(startEntry) != null) {
					LruEntry.setNewer(LruEntry.getOlder(startEntry), LruEntry.getNewer(startEntry));
				}
			}
			if (startEntry == this.hotHead) {
				this.hotHead = LruEntry.getOlder(startEntry);
			}
			LruEntry.setNewer(startEntry, null);
			LruEntry.setOlder(startEntry, null);
			this.index.remove(startEntry.getKey());
		}
	}

	private void recycleId(Integer id) {
		// 0 is never recycled because takeFreeId uses 0 to mean no free id.
		if (id.intValue() != 0) {
			this.freeIds.push(id);
		}
	}

	/**
	 * Evicts from the oldest end; an entry with data only drops its data (its state change takes
	 * off its weight and unlinks it), an empty one is removed.
	 */
	private void trimWeight(int limit) {
		// Each pass takes hotTail off the full list, either through the state change or through
		// unlink, so the loop ends once the weight is at or under the limit or the list is empty.
		while (this.weight > limit) {
			LruEntry candidate = this.hotTail;
			if (candidate == null) {
				return;
			}
			if (candidate.getSize() > 0) {
				candidate.setData(null);
			} else {
				unlink(candidate, false, true);
			}
		}
	}

	private void trimCount(int limit) {
		while (this.hotCount > limit) {
			LruEntry segmentedLruCache = this.coldTail;
			// Stops at a locked or missing tail, so hotCount can stay above the limit.
			// setPending(0) moves the state out of 4, and onStateChanged then decrements hotCount
			// and unlinks the entry.
			if (segmentedLruCache != null && !segmentedLruCache.isLocked()) {
				segmentedLruCache.setPending(0);
			} else
				return;
		}
	}

	private void moveToHot(LruEntry newValue) {
		// Re-stamped even when the entry is already hotHead.
		LruEntry.setStamp(newValue, this.epoch);

		if (newValue != this.hotHead) {
			if (LruEntry.getNewer(newValue) != null) {
				LruEntry.setOlder(LruEntry.getNewer(newValue), LruEntry.getOlder(newValue));
			}
			if (LruEntry.getOlder(newValue) != null) {
				LruEntry.setNewer(LruEntry.getOlder(newValue), LruEntry.getNewer(newValue));
			} else if (newValue == this.hotTail) {
				this.hotTail = LruEntry.getNewer(newValue);
			}
			if (this.hotTail == null) {
				this.hotTail = newValue;
			}
			if (this.hotHead != null) {
				LruEntry.setNewer(this.hotHead, newValue);
			}
			LruEntry.setNewer(newValue, null);
			LruEntry.setOlder(newValue, this.hotHead);
			this.hotHead = newValue;
		}
	}

	private void moveToCold(LruEntry newValue) {
		if (LruEntry.getAfter(newValue) != null) {
			LruEntry.setBefore(LruEntry.getAfter(newValue), LruEntry.getBefore(newValue));
		}
		if (LruEntry.getBefore(newValue) != null) {
			LruEntry.setAfter(LruEntry.getBefore(newValue), LruEntry.getAfter(newValue));
		} else if (newValue == this.coldTail) {
			this.coldTail = LruEntry.getAfter(newValue);
		}
		if (this.coldTail == null) {
			this.coldTail = newValue;
		}
		if (this.coldHead != null) {
			LruEntry.setAfter(this.coldHead, newValue);
		}
		LruEntry.setAfter(newValue, null);
		LruEntry.setBefore(newValue, this.coldHead);
		newValue.inFold = true;
		this.coldHead = newValue;
	}

	public void put(LruEntry segmentedLruCache) {
		if (segmentedLruCache != null) {
			boolean result = segmentedLruCache.getState() == 4;
			if (segmentedLruCache.getState() >= 2) {
				// Weight is counted and trimmed before the entry is linked, so this trim cannot
				// evict the entry being added.
				this.weight += segmentedLruCache.getSize();
				if (this.weight > this.maxWeight) {
					trimWeight(this.maxWeight);
				}
				if (result) {
					this.hotCount++;
					if (this.hotCount > this.maxCount) {
						trimCount(this.maxCount);
					}
				}
			}
			this.index.put(segmentedLruCache.getKey(), segmentedLruCache);
			// Links the entry at hotHead with the current epoch and, if it is pending, into the
			// state-4 list.
			onAccess(segmentedLruCache, result, true);
		}
	}

	public void renumberEpochs() {
		this.epoch++;
		// Near the int limit, every stamp is shifted down by hotTail's stamp, which is the oldest,
		// keeping their order. For example, with a tail stamp of 2147480000 and an epoch of
		// 2147482648, the epoch becomes 2648. With no entries, the epoch just restarts at 0.
		if (this.epoch > 2147482647) {
			if (this.hotTail != null) {
				int firstWeight = LruEntry.getStamp(this.hotTail);
				for (int i = 0; i < this.index.size(); i++) {
					LruEntry segment = (LruEntry) this.index.valueAt(i);
					LruEntry.setStamp(segment, LruEntry.getStamp(segment) - firstWeight);
				}
				this.epoch -= firstWeight;
				return;
			}
			this.epoch = 0;
		}
	}

	public LruEntry createEntry(TileKey source) {
		return new LruEntry(source);
	}

	public LruEntry get(long key) {
		LruEntry result = (LruEntry) this.index.get(key);
		if(result != null) {
			// A hit refreshes the entry's position the same way put does. A miss returns null with
			// no side effects.
			onAccess(result, result.getState() == 4, true);
		}
		return result;
	}

	public int takeFreeId() {
		if(this.freeIds.size() > 0) {
			return ((Integer) this.freeIds.pop()).intValue();
		}
		return 0;
	}
	
	public void onStateChanged(LruEntry targetEntry, int state, int prevState) {
		boolean wasCounted, countAsUse;
		// Moving up to 2 adds the entry's size and trims weight. Moving up to 4 counts the entry,
		// trims count, and places it in the state-4 list when it has no neighbours there.
		if(prevState < state) {
			if(state == 2) {
				this.weight += targetEntry.getSize();
				trimWeight(this.maxWeight);
			} else if(state == 4) {
				this.hotCount++;
				trimCount(this.maxCount);
				if(LruEntry.getBefore(targetEntry) == null && LruEntry.getAfter(targetEntry) == null) {
					onAccess(targetEntry, true, false);
				}
			}
		} else {
			// Leaving 4 recycles the old pending count, which setPending has not yet overwritten,
			// and drops the entry from the state-4 list. Its weight and full-list link go only if
			// the new state is below 2. For example, going from 4 to 2 keeps the weight and the
			// index entry. Going from 2 to 0 drops both.
			wasCounted = prevState == 4;
			if(wasCounted) {
				recycleId(targetEntry.getPendingCount());
				this.hotCount--;
				countAsUse = state < 2;
			} else {
				countAsUse = prevState == 2;
			}
			if(countAsUse) {
				this.weight -= targetEntry.getSize();
			}
			unlink(targetEntry, wasCounted, countAsUse);
		}
	}
	
	public void reduceMaxCount(int decrement) {
		// maxCount itself is not changed. For example, with maxCount 50, a decrement of 10 and
		// hotCount 45, this trims down to 40, but later puts still allow 50.
		int diff = this.maxCount - decrement;
		if(diff < this.hotCount) {
			trimCount(diff);
		}
	}

	public ArrayList evictAll() {
		ArrayList result = new ArrayList();
		// clearPending skips setState, so hotCount is zeroed by hand below, while weight, the
		// index and the full list are left as they are. coldHead moves toward older entries on
		// each step and ends as null.
		for (LruEntry all = this.coldHead; all != null; all = this.coldHead = LruEntry.getBefore(all)) {
			if (all.getPendingCount() != 0) {
				result.add(all.getPendingCount());
			}
			all.clearPending();
		}
		this.coldTail = null;
		this.hotCount = 0;
		// The result holds every pending count that was cleared, followed by all recycled free
		// ids.
		result.addAll(this.freeIds);
		this.freeIds.clear();
		return result;
	}
	
	public void remove(LruEntry targetEntry) {
		if(targetEntry != null) {
			// Re-stamps the entry and relinks it exactly as a hit in get does. The entry stays in
			// the index.
			onAccess(targetEntry, targetEntry.getState() == 4, true);
		}
	}
}
