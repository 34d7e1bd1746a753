/*
 * Holds one shared instance that keeps bit flags, a tag counter, a slot table that maps objects to
 * int indexes, and a registry of weakly held receivers that get int-masked events. reg and unreg
 * maintain the registry, and summon sends an event to every live receiver whose mask has that bit.
 * JuncParent and JuncChild use E_JUNCTION broadcasts so that a child can find a parent object of a
 * given class. Global layout callbacks go out as E_LAYOUT, and waitFrag waits for one matching
 * E_FRAG_ONOFF. The nested classes read the static inst directly, so it must already be set, for
 * example by get.
 */
package com.velrorix.toolkit;

import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

//global objects catalogue, and retainer of global variables

public class Glob implements ViewTreeObserver.OnGlobalLayoutListener{

    public static Glob inst;

    //getting instance

    protected static Glob get(Class instclass){
        // Creates the instance by reflection only on the first call; later calls ignore instclass.
        // Any exception is swallowed, which leaves inst null.
        try {
            if (inst==null){
                inst = (Glob)instclass.newInstance();
            }
        } catch (Exception e){}
        return inst;
    }


    //BITS

    private int gbits = 0;

    public final boolean isBit(int bit){
        return (gbits & bit)!=0;
    }

    public final void setBit(int bit){
        gbits|=bit;
    }

    public final void clrBit(int bit){
        gbits &= ~bit;
    }

    /**
     * Returns true only the first time: once(4) twice gives true and then false, until clrBit(4)
     * is called.
     */
    public final boolean once(int bit){
        if (isBit(bit)) return false;
        setBit(bit);
        return true;
    }

    //tagpool

    private int tagpool = 1;

    /**
     * The counter starts at 1, so the first tag is 1 and the next is 2.
     */
    public final int nextTag(){return tagpool++;}


    //data management

    ArrayList<Object> gdatas = new ArrayList<>();

    public boolean isDataPresent(Object obj){
        for (Object o:gdatas){
            if (o==obj) return true;
        }
        return false;
    }

    /**
     * This is where the free-slot search starts. It is kept at or below the index of any slot that
     * was nulled.
     */
    int lastempty = 0;

    /**
     * Clears every slot that holds this exact object, compared by identity, and lowers the search
     * start.
     */
    public void undata(Object obj){
        int sz = gdatas.size();
        for (int i=0;i<sz;i++){
            if (gdatas.get(i)==obj){
                gdatas.set(i,null);
                if (i<lastempty) lastempty = i;
            }
        }
    }

    /**
     * Puts obj into the first null slot at or after lastempty, or appends it, and returns its
     * index; null gives -1. With [A,null,B] and lastempty 1, C goes to 1 and lastempty becomes 2.
     * The next call finds no null slot, appends at 3 and sets lastempty to 4. Duplicates are not
     * checked.
     */
    public int data(Object obj){
        if (obj==null) return -1;
        int sz = gdatas.size();
        for (int i=lastempty;i<sz;i++){
            if (gdatas.get(i)==null){
                gdatas.set(i,obj);
                lastempty = i + 1;
                return i;
            }
        }
        gdatas.add(obj);
        lastempty = sz + 1;
        return sz;
    }

    /**
     * An index out of range gives null. Passing remove frees the slot for reuse by data(Object).
     */
    public Object data(int index, boolean remove){
        if (index<0||index>=gdatas.size()) return null;
        Object ret =  gdatas.get(index);
        if (remove){
            gdatas.set(index,null);
            if (lastempty>index) lastempty = index;
        }
        return ret;
    }

    //LISTENING TO EVENTS

    private static class Item{
        /**
         * unreg sets this to null to mark the item as removed.
         */
        WeakReference<Receiver> ref;
        int mask;

        Item(Receiver rec,int msk){
            ref = new WeakReference<>(rec);
            mask = msk;
        }

        /**
         * Decides whether unreg(rec) drops this item. That is true when the item is dead, holds
         * rec itself, or is a junction whose parent is rec, and in that case the junction's parent
         * link is cleared. A JuncParent with a null parent matches any rec.
         */
        final boolean matches(Receiver rec){

            if (ref==null) return true;
            Receiver r = ref.get();
            if (r==null||r==rec) return true;

            if (r instanceof JuncParent){
                JuncParent jp = (JuncParent)r;
                if (jp.parent==null){
                    return true;
                } else if (jp.parent.get()==rec){
                    jp.parent = null;
                    return true;
                }
            }

            if (r instanceof JuncChild){
                JuncChild jc = (JuncChild)r;
                if (jc.parent!=null&&jc.parent.get()==rec){
                    jc.parent = null;
                    return true;
                }
            }

            return false;
        }

    }

    /**
     * Removals move the last item into the gap, so list order is not kept.
     */
    ArrayList<Item> items = new ArrayList<>();

    public interface Receiver {
        void globalEvent(int event, Object data);//will also receive its own summons
        /**
         * reg compares this key by identity and replaces an earlier receiver that has the same
         * non-null key.
         */
        default Object unique(){return null;}
    }

    /**
     * Sent as the data of E_FIND. A receiver that matches par should put itself in found.
     */
    public static class FindPar<T extends Receiver>{

        public Class<T> cl;
        public Object par;
        public T found;

        private FindPar(Class<T> c,Object p){cl = c;par = p;}

    }

    /**
     * Returns the first live receiver of the class. No event is sent.
     */
    public final <T extends Receiver> T find(Class<T> cl){
        for (Item i:items){
            if (i.ref==null) continue;
            Receiver r = i.ref.get();
            if (cl.isInstance(r)){
                return (T)r;
            }
        }
        return null;
    }

    /**
     * Calls globalEvent directly on each instance of cl, whatever its mask, and returns the first
     * one that fills found.
     */
    public final <T extends Receiver> T findPar(Class<T> cl,Object par){
        FindPar fp = new FindPar<T>(cl, par);
        for (Item i:items){
            if (i.ref==null) continue;
            Receiver r = i.ref.get();
            if (cl.isInstance(r)){
                r.globalEvent(E_FIND, fp);
                if (fp.found!=null) return (T)fp.found;
            }
        }
        return null;
    }

    /**
     * Hands each found receiver to ob. A true result stops the walk, and found is reset so the
     * next answer can be told apart.
     */
    public final <T extends Receiver> void iterateFindPar(Class<T> cl,Object par, Interfaces.BoolReturnObjResult ob){
        FindPar fp = new FindPar<T>(cl, par);
        for (Item i:items){
            if (i.ref==null) continue;
            Receiver r = i.ref.get();
            if (cl.isInstance(r)){
                r.globalEvent(E_FIND, fp);
                if (fp.found!=null) {
                    if (ob.rslt(fp.found)) break;
                    fp.found = null;
                }
            }
        }
    }

    /**
     * If rec is already registered, its mask gains the new bits and nothing else happens.
     * Otherwise rec is appended, and then the first other receiver with the same unique key is
     * unregistered.
     */
    public final void reg(Receiver rec, int mask){
        Object w = rec.unique();
        Receiver rw = null;
        for (Item i:items){
            if (i.ref==null) continue;
            Receiver r = i.ref.get();
            if (r==rec){
                i.mask|=mask;
                return;
            }
            if (w!=null&&r!=null&&r.unique()==w){
                w = null;
                rw = r;
            }
        }
        items.add(new Item(rec,mask));
        if (rw!=null) unreg(rw);
    }

    public void unreg(Receiver rec){

        // The walk goes backward, so the last item that is moved into slot i has already been
        // checked and none is skipped.
        for (int i = items.size()-1;i>=0;i--){
            Item item = items.get(i);
            if (item.matches(rec)){
                item.ref = null;
                int sz = items.size()-1;
                if (i<sz){
                    Item lastitem = items.get(sz);
                    items.set(sz,null);
                    items.set(i,lastitem);
                }

                items.remove(sz);
            }
        }

    }

    //events

    public final static int E_JUNCTION = 2;
    public final static int E_LAYOUT = 4;
    public final static int E_FRAG_ONOFF = 8;
    public final static int E_FIND = 16;
    public final static int E_EVENT = 32;
    public final static int E_LAST = 64;

    public void summon(int event){
        summon(event,null);
    }

    public void summon(int event, Object data){

        // The first pass collects targets and prunes dead items. Calls happen afterwards, so
        // receivers may reg or unreg during globalEvent without upsetting the walk. Calls go in
        // reverse list order.
        ArrayList<Receiver> summoned = new ArrayList<>();
        for (int i = items.size()-1;i>=0;i--) {
            Item item = items.get(i);
            Receiver r = item.ref != null ? item.ref.get() : null;
            if (r!=null){
                if ((item.mask&event)!=0) summoned.add(r);
            } else {
                int sz = items.size() - 1;
                if (i < sz) {
                    items.set(i, items.get(sz));
                }
                items.remove(sz);
            }
        }

        for (Receiver r:summoned){
            r.globalEvent(event,data);
        }
    }

    //LAYOUT*****
    @Override
    public void onGlobalLayout() {
        summon(E_LAYOUT,null);
    }

    public void setup(AppCompatActivity act){

        // Removing first stops repeat calls from adding this listener twice to the same observer.
        act.getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        act.getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(this);

    }
    //*****

    //ACTIVITY PARENTS SIMULATION*****

    public final static int B_ALIEN_ACTIVITY = 4;

    public final static int B_LAST = (1<<3);


    public interface CheckObject{
        boolean isChild(Object ch);
    }


    /**
     * Broadcasts its parent object on E_JUNCTION so that every JuncChild whose class matches keeps
     * a weak link to it. When a later E_JUNCTION carries an object that checker accepts as a
     * child, it broadcasts again. distribute runs before reg, so the first broadcast does not
     * reach itself.
     */
    public static class JuncParent<ParentClass> implements Receiver{

        WeakReference<ParentClass> parent;
        CheckObject checker;

        public JuncParent(ParentClass par, CheckObject h){
            parent = new WeakReference(par);
            checker = h;
            distribute();
            inst.reg(this, E_JUNCTION);
        }

        /**
         * The parent link is nulled by Item.matches during unreg; this then removes itself. If the
         * parent was collected, nothing is sent.
         */
        public final void distribute(){
            if (parent!=null) {
                ParentClass par = parent.get();
                if (par != null) inst.summon(E_JUNCTION,par);
            } else {
                inst.unreg(this);
            }
        }

        @Override
        public void globalEvent(int event, Object data) {
            if ((event & E_JUNCTION) != 0){
                if (data!=null&&checker.isChild(data))
                    distribute();
            }
        }
    }

    public static class JuncChild<ParentClass> implements Receiver{

        WeakReference<ParentClass> parent;
        Class parentClass;

        public JuncChild(Class clas){
            parentClass = clas;
            inst.reg(this, E_JUNCTION);
        }
        @Override
        public void globalEvent(int event, Object data) {
            if ((event & E_JUNCTION) != 0){
                // Any E_JUNCTION data of parentClass replaces the current parent.
                if (data!=null&&parentClass.isInstance(data)){
                    parent = new WeakReference(data);
                }
            }
        }

        public interface OnParent<ParentClass>{
            void invoke(ParentClass parent);
        }

        /**
         * If there is no live parent, it broadcasts ch so that accepting parents announce
         * themselves. op runs in the same call, and only if a parent was found.
         */
        public final void getParent(Object ch, OnParent<ParentClass> op){
            if (parent==null||parent.get()==null) inst.summon(E_JUNCTION,ch);
            ParentClass par = parent!=null ? parent.get() : null;
            if (par!=null) op.invoke(par);
        }

        public final ParentClass getParent(Object ch){
            if (parent==null||parent.get()==null) inst.summon(E_JUNCTION,ch);
            // Still unset after the first broadcast: it registers again, in case unreg dropped it,
            // and asks once more.
            if (parent==null) {
                inst.reg(this, E_JUNCTION);
                inst.summon(E_JUNCTION,ch);
            }
            return parent!=null ? parent.get() : null;
        }

        public final ParentClass getParent(){
            ParentClass par = parent!=null ? parent.get() : null;
            return par;
        }

    }

    //FRAGMENTS ON/OFF*****

    public static class FragOnOff{
        public Class fragclass;
        public boolean on;

        public FragOnOff(Class fc, boolean o){fragclass=fc; on=o;}

    }

    /**
     * A temporary receiver runs handler once, on the first FragOnOff with the same class object
     * and on-state. The task posted through CallProxy unregisters it; if that task runs first,
     * handler is never called.
     */
    public final void waitFrag(Class fragClass, boolean on, Runnable handler){

        Receiver off = new Receiver() {
            @Override
            public void globalEvent(int event, Object data) {
                if ((event&E_FRAG_ONOFF)!=0){
                    // Anyone who summons E_FRAG_ONOFF must pass a FragOnOff, or this cast throws.
                    FragOnOff fo = (FragOnOff)data;
                    if (fo.fragclass==fragClass&&fo.on==on){
                        unreg(this);
                        handler.run();
                    }
                }
            }
        };

        reg(off,Glob.E_FRAG_ONOFF);

        CallProxy.post(1000, () -> {

            unreg(off);
        });

    }

}
