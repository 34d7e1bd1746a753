/*
 * Round-robin scheduler that, every period milliseconds, ticks the oldest queued Tickable and
 * requeues it at the tail when tick returns true, dropping it otherwise. The ticktask flag keeps a
 * single retick chain going through CallProxy.post and lets it lapse once the queue empties. With
 * n entries each ticks every n periods while tick always receives period; three entries at 1000 ms
 * tick each every 3000 ms.
 */
package com.velrorix.toolkit;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class Ticker{

    public interface Tickable {
        public boolean tick(int timems);
        /**
         * Lets entick(Class, args) recognise an existing entry by its arguments; the default
         * matches nothing.
         */
        default public boolean is(Object ... args){ return false; }
    }

    public Ticker(){}
    public Ticker(int period){
        this.period = period;
    }

    /**
     * Field initialisers run before constructor bodies, so Ticker(int) replaces this 1000.
     */
    int period = 1000;

    ArrayList<Tickable> objtick = new ArrayList<>();
    boolean ticktask = false;

    private void retick(){
        try {
            Tickable x = objtick.get(0);
            // Removed before ticking, so an exception thrown by tick also drops the entry.
            objtick.remove(0);
            if (x.tick(period))
                objtick.add(x);
        }catch(Exception er){er.printStackTrace();}

        if (0 == objtick.size())
            ticktask = false;
        else
            CallProxy.post(period, this::retick);
    }

    /**
     * Returns the first entry in queue order whose class is cls or a subtype.
     */
    public final <T extends Tickable> T getTickable(Class<T> cls){
        for (Tickable t : objtick)
            if (cls.isAssignableFrom(t.getClass()))
                return (T)t;
        return null;
    }

    public void entick(Tickable x){
        boolean skip = false;
        for (Tickable z : objtick) {
            if (z == x){
                skip = true;
                break;
            }
        }

        if (skip)
            return;

        objtick.add(x);
        if (!ticktask){
            ticktask = true;
            CallProxy.post(period, this::retick);
        }
    }


    /**
     * Skips when an entry of the type answers true to is(args); otherwise builds the class through
     * a public constructor taking one Object[], with args wrapped so it arrives as that single
     * array. A failed build still starts the chain, which stops after its first empty run.
     */
    public void entick(Class<?> classe, Object ... args){
        boolean skip = false;
        for (Tickable z : objtick) {
            if (classe.isAssignableFrom(z.getClass()) && z.is(args)) {
                    skip = true;
                    break;
             }
        }

        if (skip)
            return;
        try{
            Constructor ctor = classe.getConstructor(Object[].class);
            ctor.setAccessible(true);
            Tickable x = (Tickable)ctor.newInstance(new Object[] { args });
            objtick.add(x);
        }catch(Exception ex){ ex.printStackTrace(); }
        if (!ticktask){
            ticktask = true;
            CallProxy.post(period, this::retick);
        }
    }

    public void update(Class<?> classe, Object ... args){
        for (Tickable z : objtick) {
            if (classe.isAssignableFrom(z.getClass()) && z.is(args)) {
                break;
            }
        }

    }

}
