/*
 * Keeps a registry of avatar entries keyed by id and loads their bitmaps into ImageViews or
 * callbacks. An AvaComplete holds the low, medium and high urls, a soft-reference bitmap cache and
 * its in-flight loaders; an AvaRef forwards every load to a shared AvaComplete, so all refs to one
 * collection share its cache and loads. A load request is served from the cache, joins a running
 * loadcore for the same url, shape and size, or starts a new loadcore seeded with the widest
 * cached plain bitmap. Each loadcore hands its result to loadhandlers, which paint a view only
 * while the view's tag still names the collection. Inner classes reach the shared instance through
 * RuntimeStorage.avas, whose loadersByLid index lets a screen cancel all of its loads by list id.
 */
package com.velrorix.odigo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.velrorix.odigo.drawable.LoadingImageDrawable;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.ImageProc;
import com.velrorix.toolkit.Interfaces;

import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Avas {
    /**
     * When the view shows a LoadingImageDrawable, the bitmap is handed to that drawable through
     * setPostdraw instead of replacing it, so the drawable stays in place.
     */
    public static void setBitmap (ImageView img, Bitmap value) {
        Drawable d = img.getDrawable ();
        if (d instanceof LoadingImageDrawable) {
            LoadingImageDrawable ld = (LoadingImageDrawable) d;
            ld.setPostdraw (value);
        } else {
            img.setImageBitmap (value);
        }
    }
    /**
     * Returns true for any view without a LoadingImageDrawable, and otherwise only when that
     * drawable's sameprepost() is false.
     */
    private static boolean truecheck (ImageView img) {
        Drawable d = img.getDrawable ();
        return (!(d instanceof LoadingImageDrawable) || !((LoadingImageDrawable)d).sameprepost());
    }
    /**
     * A ref is unwrapped to its collection on either side, recursively. For example, refs r1 and
     * r2 to collection c give same(r1, r2), then same(c, r2), then same(c, c), which is true.
     */
    public static boolean same (Ava o1, Ava o2) {
        if (o1 == o2)
            return true;

        if (o1 instanceof AvaRef)
            return same (((AvaRef)o1).col, o2);

        if (o2 instanceof AvaRef)
            return same (o1, ((AvaRef)o2).col);

        return false;
    }
    /**
     * Matches by identity against the view tag, which loadcore.attach and loadTo set to the
     * collection, so a ref also counts as set when the tag is its collection.
     */
    public static boolean alredaySet (ImageView img, Ava ava) {
        if (img.getTag () == ava)
            return truecheck (img);

        if (ava instanceof AvaRef) {
            final AvaComplete col = ((AvaRef)ava).col;
            if (img.getTag () == col)
                return truecheck (img);
        }

        return false;
    }
    public ArrayList<Collection> collections = new ArrayList<Collection> ();

    public static class Collection {
        public String cat;
        public ArrayList<AvaComplete> avas = new ArrayList<AvaComplete> ();
        public Collection (String _cat) {
            cat = _cat;
        }
	}
    /**
     * Base for both entry kinds: id and userid identify the entry, and sortdate orders lists with
     * the newest first.
     */
    public static abstract class Ava implements Comparable<Ava> {
        /**
         * The complete flag is false for an interim bitmap delivered while a better one is still
         * loading.
         */
        public interface BitmapLoaded {
            void rslt (Bitmap bitmap, boolean complete);
        }
        public String id;
        // --- meteor load fields
        public String userid;
        public long sortdate = 0;
        public boolean hide = false;
        /**
         * True when a copy of this avatar is in the local db. A load may then go ahead with an
         * empty url, and the finished load does not write the bitmap again.
         */
        protected boolean saved = false;
        // ---
        private Ava (String _id, String _userid) {
            id = _id;
            userid = _userid;
        }
        /**
         * Larger sortdate sorts first; equal dates return 0.
         */
        public @Override int compareTo (Ava ava) {
            // With sortdate 5 for this and 9 for ava, Long.compare(9, 5) returns 1, so this entry
            // sorts after ava.
            return Long.compare (ava.sortdate, sortdate);
        }
        /**
         * Treats a ref and its collection, or two refs to the same collection, as equal in either
         * order. hashCode is inherited from Object.
         */
        @Override
        public boolean equals (Object o) {
            if (this == o)
                return true;

            AvaRef ar;

            if (o instanceof AvaRef) {
                ar = (AvaRef) o;
                if (this == ar.col)
                    return true;
            } else
                ar = null;

            if (this instanceof AvaRef) {
                AvaRef self = (AvaRef) this;
                if (self.col == o)
                    return true;
                if (ar != null && self.col == ar.col)
                    return true;
            }

            return false;
        }
        /**
         * place is a list id from the LID_ constants; negative ids are never registered for
         * cancellation. loadSize 0 accepts any width.
         */
        public abstract boolean loadLowest (int place, int loadSize, boolean circ, Bitmap2Result result); // return true if loaded already
        public abstract void loadHighest (int place, BitmapLoaded result);
        /**
         * Returns true only when a cached bitmap was delivered synchronously; otherwise the result
         * arrives later through a loader.
         */
        public abstract boolean loadTo (int place, int loadSize, boolean circ, ImageView target, Bitmap2Result result); // return true if loaded already
        /**
         * Convenience overload that passes no result callback.
         */
        public final boolean loadTo (int place, int circSize, boolean forCirc, ImageView target) {return loadTo (place, circSize, forCirc, target, null);}

        /**
         * Only a complete collection carries the permitted state, so a ref always reports not
         * banned here.
         */
        public final boolean isBanned () {return (this instanceof AvaComplete) && ((AvaComplete)this).isBanned_();}

        /**
         * Returns true when either sortdate or hide changed, so callers can refresh lists. A
         * missing "hide" key resets hide to false.
         */
        public boolean load (JSONObject json) {
            final long d = sortdate;
            // Data.mapdate is passed the current value d, and the new date is written to the
            // avatar table only when it differs.
            if (d != (sortdate = Data.mapdate (json, d, "updateAt", "createdAt", false)))
                App.db().updateAvatarSort (id, sortdate);

            final boolean tmp = hide;
            return (tmp != (hide = json.optBoolean ("hide", false)) ||
                    d != sortdate);
        }
	}
    /**
     * Owns the image urls, the moderation state, a cache of loaded bitmaps and the loaders
     * currently fetching them.
     */
    public static class AvaComplete extends Ava {
        public String low, med, high;

        /**
         * Stays -1 until a JSON load sets it, and is set back to -1 when the "permitted" key is
         * absent.
         */
        int permitted = -1;

        /**
         * Soft references let the runtime drop cached bitmaps under memory pressure, so every read
         * must skip cleared entries.
         */
        private ArrayList<SoftReference<cache>> cachearray = new ArrayList<SoftReference<cache>> ();
        /**
         * Lists loads in flight for this collection. A loader removes itself on completion or
         * cancellation, and loaders that still hold a place here are the ones that get joined.
         */
        private ArrayList<loadcore> loaders = new ArrayList<loadcore> ();

        private boolean remove (loadcore lc) {
            return loaders.remove (lc);
        }
        /**
         * Skips the add when the same bitmap, or one of the same shape, url and width, is already
         * cached. Otherwise the entry goes into the first cleared slot, or at the end when there
         * is none.
         */
        private void encache (Bitmap bitmap, boolean circ, ImageProc.Url path) {
            // Dropping a cleared reference from the tail first keeps the list from growing with
            // dead slots at its end.
            if (cachearray.size () > 0 && cachearray.get (cachearray.size ()-1).get () == null)
                cachearray.remove (cachearray.size ()-1);
            // Holds the index of the first cleared slot seen, or stays -1 so that the new entry is
            // appended.
            int n = -1;
            for (int i = 0, l = cachearray.size (); i < l; ++i) {
                final SoftReference<cache> rc = cachearray.get (i);
                final cache c = rc.get ();
                if (c == null) {
                    if (n < 0)
                        n = i;
                } else if (c.bitmap == bitmap) {
                    return;
                } else if (c.circ == circ && Bench.same (c.path.url, path.url) && c.bitmap.getWidth () == bitmap.getWidth ()) {
                    return;
                }
            }
            if (n < 0) cachearray.add (new SoftReference<cache> (new cache (bitmap, circ, path)));
            else cachearray.set (n, new SoftReference<cache> (new cache (bitmap, circ, path)));
        }

        /**
         * Caches the bitmap as a plain one under the highest available url.
         */
        public void setLast (Bitmap value) {
            encache (value, false, getHighestAvailable ());
        }

        @Override
        public boolean loadLowest (int place, int loadSize, boolean circ, Bitmap2Result result) {
            // Without a result there is nowhere to deliver, so nothing is started.
            if (result == null)
                return false;

            final Avas.AvaComplete col = this;

            // get actual url to search
            final ImageProc.Url url = col.getLowestAvailable ();
            // An unsaved collection with no url has neither a network source nor a db copy to load
            // from.
            if (!col.saved && url.isEmpty ()) {
                return false;
            }

            // just creality attach if loader for url exists already
            for (loadcore _loader : col.loaders) {
                // Joining needs the same shape and, unless loadSize is 0, the same requested size.
                if (_loader.circ != circ || (loadSize != 0 && _loader.size != loadSize))
                    continue;

                if (url.equals (_loader.url)) {
                    _loader.attach (place, result);
                    return false;
                }
            }

            // make new attach from stored cachehes if it is
            Bitmap nearestbitmap = null,
                    plainbitmap = null;

            // return a cached bitmap of the wanted shape and size
            for (SoftReference<cache> rc : cachearray) {
                cache c = rc.get ();
                if (c == null)
                    continue;

                if (c.circ != circ)
                    continue;

                if (loadSize != 0 && c.bitmap.getWidth () != loadSize)
                    continue;

                // For a circular hit the plain argument is null, because plainbitmap is never
                // assigned.
                result.invoke (c.circ ? plainbitmap : c.bitmap, c.bitmap); // onbitmaploadresult
                return true;
            }

            // ++ create loader with nearest previous loaded and result attached
            for (SoftReference<cache> rc : cachearray) {
                cache c = rc.get ();
                if (c == null)
                    continue;

                if (c.circ)
                    continue;

                // Keeps the widest plain cached bitmap. It becomes the seed for the new loader, so
                // getbfrom can resize it instead of fetching it again.
                if (nearestbitmap != null) {
                    if (nearestbitmap.getWidth () < c.bitmap.getWidth ()) {
                        nearestbitmap = c.bitmap;
                    }
                } else {
                    nearestbitmap = c.bitmap;
                }
            }

            // last chance if not already loaded but loading already
            if (col.loaders.size () > 0 && nearestbitmap == null) {
                // A loader for this url exists but with another shape or size. The new loader
                // waits for that loader's plain bitmap and uses it as its seed, which avoids a
                // second fetch.
                for (loadcore _loader : col.loaders) {
                    if (url.equals (_loader.url)) {
                        _loader.attach (place, (plain, circbitmap) -> {
                            final loadcore loader = new loadcore (col, plain, url, loadSize, circ);
                            col.loaders.add (loader);
                            loader.attach (place, result).exec ();
                        });
                        return false;
                    }
                }
            }

            // A null nearestbitmap makes the loader fetch from the url or the db inside getbfrom.
            final loadcore loader = new loadcore (col, nearestbitmap, url, loadSize, circ);
            col.loaders.add (loader);

            loader.attach (place, result).exec ();

            return false;
        }

        /**
         * Only unsized, non-circular loads count as highest. The callback receives the loader's
         * circ output with complete set to true.
         */
        public @Override void loadHighest(int place, BitmapLoaded result) {
            if (result == null)
                return;

            Bitmap nearestbitmap = null;
            ImageProc.Url nearesturl = null;

            // get actual url to search
            final ImageProc.Url url = this.getHighestAvailable ();

            // just creality attach if loader for url exists already
            for (loadcore _loader : loaders)
                if (!_loader.circ && _loader.size == 0 && _loader.url.equals (url)) {
                    // Joins a running full-size plain load for the same url.
                    _loader.attach (place, (plain, circbitmap) -> result.rslt (circbitmap, true));
                    return;
                }

            // find nearest
            for (SoftReference<cache> rc : cachearray) {
                cache c = rc.get ();
                if (c == null || c.circ)
                    continue;

                // Tracks the widest plain cached bitmap and the url it came from, so an exact url
                // match can finish without loading.
                if (nearestbitmap == null || nearestbitmap.getWidth () < c.bitmap.getWidth ()) {
                    nearestbitmap = c.bitmap;
                    nearesturl = c.path;
                }
            }

            // found and returned
            if (nearestbitmap != null && url.equals (nearesturl)) {
                // The widest cached bitmap already comes from the highest url, so it is final.
                result.rslt (nearestbitmap, true);
                return;
            }

            // ++ create loader with nearest previous loaded and result attached
            if (nearestbitmap != null)
                result.rslt (nearestbitmap, false);

            // A wider cached bitmap from another url has already been shown as interim. This
            // full-size load starts without a seed, so getbfrom fetches it from the url or the db.
            loadcore loader = new loadcore (this, null, url, 0, false);
            loaders.add (loader);
            loader.attach (place, (plain, circbitmap) -> result.rslt (circbitmap, true)).exec ();
        }

        @Override
        public boolean loadTo (int place, int loadSize, boolean circ, ImageView target, Bitmap2Result result) {
            // get actual url to search
            final ImageProc.Url url = loadSize == 0 ? getHighestAvailable () : getLowestAvailable ();
            // loadSize 0 picked the highest url and any other size picked the lowest; with no db
            // copy and no url there is nothing to load.
            if (!saved && url.isEmpty ()) {
                return false;
            }

            // just creality attach if loader for url exists already
            for (loadcore _loader : loaders) {
                // A requested size of 0 matches a loader of any size; otherwise the sizes must be
                // equal.
                if (loadSize == 0 || _loader.size == loadSize) {
                    if (_loader.circ == circ && url.equals(_loader.url)) {
                        _loader.attach (place, target, result);
                        return false;
                    }
                }
            }

            // make new attach from stored cachehes if it is
            Bitmap nearestbitmap = null, plainbitmap = null;

            // return a cached bitmap of the wanted shape and size
            for (SoftReference<cache> rc : cachearray) {
                cache c = rc.get ();
                if (c == null)
                    continue;

                // A plain request never takes a circular entry; a circular request needs c.circ to
                // match on the next check.
                if (!circ && c.circ)
                    continue;

                // For example, a circular request of 96 takes only a circular entry exactly 96
                // wide, while loadSize 0 takes the first entry of the same shape.
                if (c.circ == circ && (loadSize == 0 || c.bitmap.getWidth () == loadSize)) {
                    if (target != null) {
                        // Tagging the view with this collection makes any older load still aimed
                        // at the view skip it in onload.
                        target.setTag (this);
                        Avas.setBitmap (target,c.bitmap);
                        if (result != null)
                            result.invoke (c.circ ? plainbitmap : c.bitmap, c.bitmap);
                    } else {
                        result.invoke (c.circ ? plainbitmap : c.bitmap, c.bitmap);
                    }
                    return true;
                }
            }

            // make new loading
            for (SoftReference<cache> rc : cachearray) {
                cache c = rc.get ();
                if (c == null)
                    continue;

                if (c.circ)
                    continue;

                if (nearestbitmap != null) {
                    if (nearestbitmap.getWidth () < c.bitmap.getWidth ()) {
                        nearestbitmap = c.bitmap;
                    }
                } else {
                    nearestbitmap = c.bitmap;
                }
            }

            // last chance if not already loaded but loading already
            if (loaders.size () > 0 && nearestbitmap == null) {
                for (loadcore _loader : loaders) {
                    if (url.equals (_loader.url)) {
                        if (target != null)
                            target.setTag (this);
                        // Runs when the other loader finishes, and acts only if the view is still
                        // tagged with this collection.
                        _loader.attach (place, (plain, circbitmap) -> {
                            // For an unsized request the other loader's output is used as it is; a
                            // sized request starts a new loader seeded with that loader's plain
                            // bitmap.
                            if (loadSize == 0) {
                                if (target == null || target.getTag () == this) {
                                    if (target != null)
                                        Avas.setBitmap (target,circbitmap);
                                    if (result != null)
										result.invoke (plain, circbitmap);
                                }
                            } else if (target == null || target.getTag () == this) {
                                final loadcore loader = new loadcore (this, plain, url, loadSize, circ);
                                loaders.add (loader);
                                loader.attach (place, target, result).exec ();
                            }
                        });
                        return false;
                    }
                }
            }

            // no matching loader or cached bitmap: start a new load from the nearest cached plain bitmap
            final loadcore loader = new loadcore (this, nearestbitmap, url, loadSize, circ);
            loaders.add (loader);

            // attach cancels other loads for this place and view, then tags the view before the
            // loader starts.
            loader.attach (place, target, result).exec ();

            return false;
        }

		/**
		 * Built for rows read from the local db, so the entry is marked as saved there.
		 */
		public AvaComplete (String _id, long _sortdate) {
            super (_id, null);
            sortdate = _sortdate;
            saved = true;
        }
        /**
         * Built from network data; saved stays false until a load writes a copy to the db.
         */
        public AvaComplete (String _id, String userId) {
            super (_id, userId);
        }

        public final ImageProc.Url getHighestAvailable () {return getHighestAvailable (true);}
        /**
         * Picks high, then medium, then low, whichever is first non-empty. The 404 avatar's own
         * url is looked up with from404 false so the lookup does not recurse.
         */
        public final ImageProc.Url getHighestAvailable (boolean from404) {
            String ref404 = null;
            // ava404() falls back to defaultAva, so ref404 is the bundled asset path unless a 404
            // collection was set.
            if (from404) {
                AvaComplete ava404 = RuntimeStorage.avas.ava404 ();
                if (ava404 != null)
                    ref404 = ava404.getHighestAvailable (false).url;
            }

            if (high != null && high.isEmpty () == false)
                return new ImageProc.Url (high, ref404);

            if (med != null && med.isEmpty () == false)
                return new ImageProc.Url (med, ref404);

            return new ImageProc.Url (low, ref404);
        }
        public final ImageProc.Url getLowestAvailable () {return getLowestAvailable (true);}
        /**
         * Same as the highest lookup in reverse order. For the default avatar, low and medium are
         * null, so the lookup falls through to its high asset url.
         */
        public final ImageProc.Url getLowestAvailable (boolean from404) {
            String ref404 = null;
            if (from404) {
                AvaComplete ava404 = RuntimeStorage.avas.ava404 ();
                if (ava404 != null)
                    ref404 = ava404.getLowestAvailable (false).url;
            }

            if (low != null && low.isEmpty () == false)
                return new ImageProc.Url (low, ref404);

            if (med != null && med.isEmpty () == false)
                return new ImageProc.Url (med, ref404);

            return new ImageProc.Url (high, ref404);
        }

        public @Override boolean load(JSONObject json) {
            boolean b = super.load (json);

            // optString keeps the current url when a key is missing, so a partial update does not
            // wipe urls already known.
            low = json.optString ("low", low);
            med = json.optString ("medium", med);
            high = json.optString ("high", high);

            // permitted: (0) бан, (1) модерация, (2) принято
            final int t = permitted;
            // 0 is banned, 1 is under moderation and 2 is accepted, as read by the three accessors
            // below.
            permitted = json.optInt ("permitted", -1);
            isBanned ();

            // Reports a change when the base fields or the moderation state changed.
            return b || (t != permitted);
        }

        public final boolean isBanned_ () {return (permitted == 0);}
        public final boolean isModeration () {return permitted == 1;}
        public final boolean isAccepted () {return permitted == 2;}
    }

    /**
     * A single fetch of one url in one shape and size, shared by every view and callback attached
     * to it.
     */
    private static class loadcore {
        ImageProc.Url url;
        /**
         * 0 means no fixed size, which is what unsized highest loads use.
         */
        int size;
        boolean circ;
        /**
         * An already loaded bitmap that getbfrom returns instead of fetching.
         */
        Bitmap bfrom;
        AvaComplete core;
        ArrayList<loadhandler> handlers = new ArrayList<loadhandler> ();
        loadcore (AvaComplete _core, Bitmap _from, ImageProc.Url _url, int _size, boolean _circ) {core = _core; bfrom = _from; size = _size; circ = _circ; url = _url;}
        /**
         * Clears task before cancelling so the completion callback sees task != owner and returns,
         * then drops this loader from its collection.
         */
        final void cancel () {
            if (task != null) {
                Interfaces.Cancelable x = task;
                task = null;
                x.cancel ();
            }
            core.remove (this);
        }
        /**
         * Detaches the handlers for this place and view, and returns true when none are left so
         * the caller can drop the loader from its list.
         */
        final boolean cancel (int place, ImageView value) {
            for (int i = handlers.size ()-1; i>=0; --i) {
                final loadhandler lh = handlers.get (i);
                // A matching handler clears its view's tag first, so that a late result cannot
                // paint the view.
                if (lh.id == place && lh.target == value) {
                    lh.cancel (core);
                    // Swap-removal: the last element moves into slot i. Because the loop runs
                    // backwards, that element has already been checked.
                    final int t = handlers.size () - 1;
                    if (i < t)
                        handlers.set (i, handlers.get (t));
                    handlers.remove (t);
                }
            }
            if (handlers.size () == 0) {
                cancel ();
                return true;
            }
            return false;
        }
        /**
         * Removes every handler for this place. When none remain, the loader leaves every list and
         * its task is cancelled.
         */
        final void cancel (int place) {
            for (int i = handlers.size ()-1; i>=0; --i) {
                final loadhandler lh = handlers.get (i);
                if (lh.id == place) {
                    lh.cancel (core);
                    final int t = handlers.size () - 1;
                    if (i < t)
                        handlers.set (i, handlers.get (t));
                    handlers.remove (t);
                }
            }
            if (handlers.size () == 0) {
                RuntimeStorage.avas.unreg (this);
                cancel ();
            }
        }

        /**
         * Source order: the seed bitmap, then the url, then the avatar bytes stored in the db,
         * decoded. It returns null when all of them fail.
         */
        private Bitmap getbfrom () {
            if (bfrom != null)
                return bfrom;

            if (url != null && !url.isEmpty ()) {
                final Bitmap b = ImageProc.loadByUrl (url);
                if (b != null)
                    return b;
            }

            // Reached when the url is empty or its load returned null, which is why saved lets a
            // load start without a url.
            final byte[] data = App.db().getAvatar (core.id);
            if (data == null)
                return null;

            return BitmapFactory.decodeStream (new ByteArrayInputStream (data));
        }

        Interfaces.Cancelable task;
        /**
         * Handlers that are already attached are indexed by their list ids before the load starts.
         * Handlers attached later register themselves, because task is then set.
         */
        final void exec () {
            for (loadhandler callback : handlers)
                if (callback.id >= 0)
                    RuntimeStorage.avas.regloader (callback.id, this);

            // The callback parameter circ shadows the field, so the field is read as this.circ
            // below.
            task = ImageProc.load (this::getbfrom, size,circ ? 3 : 2, (owner, plain, circ) -> {
                RuntimeStorage.avas.unreg (this);

                // A cancelled or replaced task no longer matches owner, so its late result is
                // dropped.
                if (task != owner)
                    return;

                // remove returns false once the loader was taken out of the collection, and then
                // nothing is cached or delivered.
                boolean ok = core.remove (this);

                if (ok) {
                    boolean pushed = false;
                    // The circ output is cached with this loader's shape flag; the plain bitmap is
                    // cached only when there is no circ output.
                    if (circ != null) {
                        core.encache (circ, this.circ, url);
                        pushed = true;
                    }
                    if (!pushed && plain != null)
                        core.encache (plain, false, url);

                    for (loadhandler lh : handlers)
                        lh.onload (core, plain, circ);
                }

                // The first successful load of an unsaved avatar stores a resized JPG copy in the
                // db, whether or not the loader was still listed.
                if (!core.saved && plain != null) {
                    core.saved = true;
                    ImageProc.resizeToJPG(plain, 64, jpg -> App.db().saveAvatar(core.id, null, jpg, core.sortdate));
                }
            });
        }
        /**
         * A null callback adds nothing, and the same callback instance is attached at most once.
         */
        final loadcore attach (int place, Bitmap2Result callback) {
            if (callback == null)
                return this;

            for (loadhandler lhc : handlers) {
                if (lhc.callback == callback) {
                    return this;
                }
            }

            handlers.add (new loadhandler (place, callback));

            // Once exec has run, new handlers must register here to be reachable by cancelLoad.
            if (task != null)
                RuntimeStorage.avas.regloader (place, this);

            return this;
        }
        /**
         * Without a view this falls back to the callback-only form. A view that is already
         * attached is not added again.
         */
        final loadcore attach (int place, ImageView target, Bitmap2Result callback) {
            if (target == null)
                return attach (place, callback);

            for (loadhandler lhc : handlers) {
                if (lhc.target == target)
                    return this;
            }

            // A view can follow only one load per place, so an older load aimed at it is cancelled
            // before the tag is taken.
            RuntimeStorage.avas.cancelLoad (place, target);
            target.setTag (core);

            handlers.add (new loadhandler (place, target, callback));

            if (task != null)
                RuntimeStorage.avas.regloader (place, this);

            return this;
        }
	}
    /**
     * A single consumer of a loader's result: a list id, an optional view and an optional
     * callback.
     */
    private static class loadhandler {
        int id;
        ImageView target;
        Bitmap2Result callback;
        loadhandler (int _id, ImageView _target, Bitmap2Result _callback) {
            id = _id;
            target = _target;
            callback = _callback;
        }
        loadhandler (int _id, Bitmap2Result _callback) {
            id = _id;
            callback = _callback;
        }
        /**
         * Frees the view only if it still points at this collection.
         */
        private void cancel (AvaComplete col) {
            if (target != null && target.getTag () == col)
                target.setTag (null);
        }
        /**
         * The view gets the circ output, and both view and callback are skipped once the view has
         * been tagged with some other collection.
         */
        final void onload (AvaComplete col, Bitmap plain, Bitmap circ) {
            if (target == null || target.getTag () == col) {
                if (target != null)
                    Avas.setBitmap (target, circ);

                if (callback != null)
                    callback.invoke (plain, circ);
            }
        }
    }

	/**
	 * A cached bitmap with its shape flag and the url it was loaded from.
	 */
	private static class cache {
        Bitmap bitmap;
        boolean circ;
        ImageProc.Url path;
        cache (Bitmap b, boolean c, ImageProc.Url p) {bitmap = b; circ = c; path = p;}
    }

    /**
     * Points at a shared collection. Every load call is forwarded to it, so caching and view tags
     * use the collection, not the ref.
     */
    public static class AvaRef extends Ava {
        AvaComplete col;
        /**
         * Writes the ref-to-collection link row to the db right away, with no image bytes and
         * sortdate 0.
         */
        public AvaRef (String _id, AvaComplete _col, String _userid) {
            super(_id, _userid);
            col = _col;

            App.db().saveAvatar (_id, _col.id, null, 0L);
            saved = true;
        }
        /**
         * Used for rows read back from the db, so nothing is written.
         */
        public AvaRef (String _id, AvaComplete _col, long _sortdate) {
            super (_id, null);
            col = _col;
            sortdate = _sortdate;
            saved = true;
        }
        public final String colId () {return col.id;}

        public @Override boolean load(JSONObject json) {
            // The shared collection is filled from this JSON only while its low url is still null,
            // that is, before it got data of its own.
            if (col != null && col.low == null)
                col.load (json);

            return super.load(json);
        }
        public @Override boolean loadLowest(int place, int loadSize, boolean circ, Bitmap2Result result) {
            return col.loadLowest (place, loadSize, circ, result);
        }
        public @Override void loadHighest(int place, BitmapLoaded result) {
            col.loadHighest (place, result);
        }
        public @Override boolean loadTo(int place, int loadSize, boolean circ, ImageView target, Bitmap2Result result) {
            return col.loadTo (place, loadSize, circ, target, result);
        }
    }

    /**
     * plain may be null when a circular bitmap is served from the cache.
     */
    public static interface Bitmap2Result {void invoke (Bitmap plain, Bitmap circ);}

    /**
     * List ids index loadersByLid; LID_DEFAULT is negative and is never registered or cancelled by
     * view.
     */
    public static final int LID_DEFAULT = -1;
    public static final int LID_TOP100 = 0;
    public static final int LID_FRIENDS = 1;
    public static final int LID_AVATARSCOL = 2;
    public static final int LID_PROFILE = 3;
    public static final int LID_REG = 4;
    public static final int LID_CHAT = 5;
    public static final int LID_COUNT = 6;
    
    public static final int MAX_CUSTOM_AVATAR_SIZE = 750; 
    /**
     * Holds collections and refs in one map; a collection is stored under its own id and each ref
     * under the ref id.
     */
    private HashMap<String, Ava> db = new HashMap<String, Ava> ();
    
    public final Ava get (String id) {
        return db.get (id);
    }

    /**
     * One list per list id, filled lazily by regloader and emptied by cancelLoad and unreg.
     */
    @SuppressWarnings ("unchecked")
    ArrayList<loadcore>[] loadersByLid = new ArrayList[LID_COUNT];

    /**
     * Ignores negative ids. A loader whose last handler went away is removed from the list by
     * swap-removal in reverse order.
     */
    public final void cancelLoad (int lid, ImageView target) {
        if (lid < 0)
            return;
        final ArrayList<loadcore> loaders = loadersByLid[lid];
        if (loaders != null) {
            for (int i=loaders.size()-1; i>=0; --i) {
                final loadcore lc = loaders.get (i);
                if (lc.cancel (lid, target)) {
                    final int t = loaders.size () - 1;
                    if (i < t)
                        loaders.set (i, loaders.get (t));
                    loaders.remove (t);
                }
            }
        }
    }
    /**
     * lid must be within 0 to LID_COUNT-1. The list is detached first, so unreg, called from
     * lc.cancel, cannot change the list being iterated.
     */
    public final void cancelLoad (int lid) {
        final ArrayList<loadcore> loaders = loadersByLid[lid];
        if (loaders != null) {
            loadersByLid[lid] = null;
            for (loadcore lc : loaders)
                lc.cancel (lid);
        }
    }
    /**
     * Adds a loader at most once per list.
     */
    private void regloader (int lid, loadcore lc) {
        if (lid < 0)
            return;
        ArrayList<loadcore> loaders = loadersByLid[lid];
        if (loaders == null) {
            loaders = new ArrayList<loadcore> ();
            loadersByLid[lid] = loaders;
        } else if (loaders.indexOf (lc) >= 0) {
            return;
        }

        loaders.add (lc);
    }
    /**
     * Called both on completion and on full cancellation, so the loader leaves every list.
     */
    private void unreg (loadcore lc) {
        for (ArrayList<loadcore> x : loadersByLid)
            if (x != null)
                x.remove (lc);
    }
    /**
     * Creates or updates the entry for id from JSON. On return, changes.v is true for a new entry
     * or a reported field change, except in the early return for a re-keyed collection.
     */
    public final Ava load (String id, JSONObject meteor, Interfaces.FloatingBool changes) {
        Ava is = db.get (id);

        boolean added = false;

        if (is == null) {
            added = true;
            // A non-null avatarDId means the entry is a ref to the collection with that id.
            final String colid = meteor != null ? meteor.optString ("avatarDId", null) : null;
            if (colid != null) {
                is = db.get (colid);

                if (is == null) {
                    is = new AvaComplete (colid, null);
                    ((AvaComplete)is).load (meteor);
                    db.put (colid, is);
                }

                is = new AvaRef (id, (AvaComplete)is, meteor.optString ("userId", is.userid));
            } else {
                is = new AvaComplete (id, meteor != null ? meteor.optString ("userId", null) : null);
            }
            // The new entry is stored under the requested id, whether it is the ref or the
            // complete entry.
            db.put (id, is);
        } else if (is instanceof AvaComplete) {
            // An id first seen as a complete entry may later be reported as a ref to a collection.
            String userid = is.userid;

            final String colid = meteor != null ? meteor.optString ("avatarDId", null) : null;
            if (colid != null) {
                Ava _ava = db.get (colid);
                // With no collection under colid yet, the existing entry is renamed to colid and
                // reused as that collection, which keeps its cache and loaders.
                if (_ava == null) {
                    App.meteor.removeAva (id); // удаляем устаревший рид, ниже запишем рид ссылку

                    _ava = is;
                    _ava.id = colid;
                    db.put (colid, _ava);
                }

                is = new AvaRef (id, (AvaComplete) _ava, meteor != null ? meteor.optString ("userId", userid) : null);
                // The ref replaces the complete entry under the old id, and the method returns
                // without loading the JSON into it.
                db.put (id, is);
                return is;
            } else {
                if (userid == null && meteor != null)
                    is.userid = meteor.optString ("userId", null);
            }
        } else if (is instanceof AvaRef) {
            // A missing userId keeps the current value.
            is.userid = meteor != null ? meteor.optString ("userId", is.userid) : is.userid;
        }

        // Ava.load reports whether sortdate, hide or, for a collection, the permitted state
        // changed.
        if (meteor != null)
            added |= is.load (meteor);

        if (changes != null)
            changes.v = added;

        return is;
    }

    /**
     * Collection JSON carries its own id in "_id".
     */
    public final AvaComplete loadCollection (JSONObject meteor) {
        final String colid = meteor.optString ("_id", null);
        Ava col = db.get (colid);
        // An existing collection is refreshed in place; a ref stored under that key falls through
        // and is replaced by a new collection.
        if (col != null && col instanceof AvaComplete) {
            col.load (meteor);
            return (AvaComplete) col;
        }

        col = new AvaComplete (colid, null);
        db.put (colid, col);
        ((AvaComplete)col).load (meteor);
        return (AvaComplete) col;
    }
    AvaComplete defava;
    /**
     * Built on first use with only the bundled asset as its high url, so both url lookups resolve
     * to that asset.
     */
    public final AvaComplete defaultAva () {
        if (defava == null) {
            defava = new AvaComplete ("default", null);
            defava.high = "file:///android_asset/ava.jpg";
        }
        return defava;
    }
    AvaComplete notFound;
    /**
     * Falls back to the default avatar while no 404 collection is set.
     */
    public final AvaComplete ava404 () {
        return notFound == null ? defaultAva () : notFound;
    }
    public final void ava404 (AvaComplete col) {
        notFound = col;
    }
    /**
     * Rebuilds the registry from the stored avatar rows. A row with a colid is a ref; a row
     * without one is a collection.
     */
    public final void load () {
        App.db().readAvatars ((refid, colid, sortdate) -> {
            if (colid != null) {
                AvaComplete col = (AvaComplete) get (colid); // проинициализируем коллекцию для аватарки, если ее не было в базе
                if (col == null) {
                    // A ref row can come before its collection's row, so a placeholder collection
                    // is created as unsaved; the collection's own row later marks it saved.
                    col = new AvaComplete (colid, 0L);
                    col.saved = false;
                    db.put (colid, col);
                }

                // The sortdate constructor is used, so reading does not write the link row back.
                db.put (refid, new AvaRef (refid, col, sortdate));
            } else {
                final Ava ava = get (refid);
                // A known collection only takes the saved flag and the stored sortdate, keeping
                // its urls and cache.
                if (ava instanceof AvaComplete) {
                    final AvaComplete col = (AvaComplete)ava;
                    if (col != null) {
                        col.saved = true;
                        col.sortdate = sortdate;
                    }
                } else {
                    // A new saved collection is created and replaces any non-collection entry
                    // under refid.
                    db.put (refid, new AvaComplete (refid, sortdate));
                }
            }
        });
    }
}
