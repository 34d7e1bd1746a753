package com.velrorix.toolkit;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;

//calls run later on the main thread: posted, delayed, keyed, retried

public class CallProxy {

    private static final Handler h = new Handler(Looper.getMainLooper());

    //pending calls, kept so unpost and fin can find them
    private static final ArrayList<Call> calls = new ArrayList<>();

    private static class Call implements Runnable{
        final Runnable r;
        final int key;

        Call(Runnable r, int key){this.r = r; this.key = key;}

        @Override
        public void run(){
            synchronized (calls){
                if (!calls.remove(this)) return;
            }
            r.run();
        }
    }

    public static void post(Runnable r){
        post(-1, 0, r);
    }

    public static void post(int delayMs, Runnable r){
        post(-1, delayMs, r);
    }

    /**
     * A call with a key of 0 or more replaces the pending call with that key (G.delayCall).
     */
    public static void post(int key, int delayMs, Runnable r){
        if (key>=0) fin(key);
        Call c = new Call(r, key);
        synchronized (calls){calls.add(c);}
        h.postDelayed(c, delayMs);
    }

    public static void unpost(Runnable r){
        cancel(r, -1);
    }

    //cancels the pending call with this key
    public static void fin(int key){
        cancel(null, key);
    }

    private static void cancel(Runnable r, int key){
        synchronized (calls){
            for (int i = calls.size()-1;i>=0;i--){
                Call c = calls.get(i);
                if (r!=null ? same(c.r, r) : c.key==key){
                    calls.remove(i);
                    h.removeCallbacks(c);
                }
            }
        }
    }

    /**
     * Each evaluation of a method reference like this::tick is a new object, and on the JVM each
     * call site has a class of its own. So two lambdas also match when their classes come from the
     * same class and they hold the same captured values.
     */
    private static boolean same(Runnable a, Runnable b){
        if (a==b) return true;
        Class ca = a.getClass(), cb = b.getClass();
        if (!ca.isSynthetic()||!cb.isSynthetic()||!host(ca).equals(host(cb))) return false;
        Field[] fa = ca.getDeclaredFields(), fb = cb.getDeclaredFields();
        if (fa.length==0||fa.length!=fb.length) return false;
        try {
            for (int i=0;i<fa.length;i++){
                fa[i].setAccessible(true);
                fb[i].setAccessible(true);
                if (fa[i].get(a)!=fb[i].get(b)) return false;
            }
        } catch (Exception e){return false;}
        return true;
    }

    private static String host(Class c){
        String n = c.getName();
        int i = n.indexOf("$$");
        return i<0 ? n : n.substring(0, i);
    }

    public static void tryn(Interfaces.BoolReturnBoolResult r){
        tryn(10, r);
    }

    public static void tryn(int tries, Interfaces.BoolReturnBoolResult r){
        tryn(tries, r, 100);
    }

    /**
     * Calls r(lastTry) after a post, then every periodMs, until it returns true or the last of the
     * tries (the one given true) has run.
     */
    public static void tryn(int tries, Interfaces.BoolReturnBoolResult r, int periodMs){
        post(new Runnable(){
            int left = tries;

            @Override
            public void run(){
                if (!r.action(--left<=0) && left>0) post(periodMs, this);
            }
        });
    }

}
