package android.support.transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class w {
   // Transition used when none is given
   private static Transition a = new AutoTransition();
   // Scene roots still waiting for their first pre-draw
   private static ArrayList<ViewGroup> c = new ArrayList<>();
   // Per-thread map of the transitions running on each scene root
   private static ThreadLocal<WeakReference<android.support.v4.util.ArrayMap<ViewGroup, ArrayList<Transition>>>> b = new ThreadLocal<>();

   /**
    * The map is held weakly per thread, so it can be collected and silently replaced by an empty
    * one; callers must cope with a missing list for a root.
    */
   static android.support.v4.util.ArrayMap<ViewGroup, ArrayList<Transition>> a() {
      WeakReference reference = (WeakReference)b.get();
      if(reference == null || reference.get() == null) {
         android.support.v4.util.ArrayMap runningMap = new android.support.v4.util.ArrayMap();
         reference = new WeakReference(runningMap);
         b.set(reference);
      }

      return (android.support.v4.util.ArrayMap)reference.get();
   }

   /**
    * Does nothing while the root is already pending in c, or when ViewCompat.isLaidOut returns false for it.
    * Otherwise the root is marked pending before the listener is attached, so onPreDraw's removal
    * from c succeeds only once.
    */
   public static void a(ViewGroup sceneRoot, Transition transition) {
      if(!c.contains(sceneRoot)) {
         boolean ready = android.support.v4.view.ViewCompat.isLaidOut(sceneRoot);
         if(ready) {
            c.add(sceneRoot);
            // A null transition falls back to the shared default in a.
            if(transition == null) {
               transition = a;
            }

            transition = transition.clone();
            c(sceneRoot, transition);
            Scene.setCurrentScene(sceneRoot, null);
            b(sceneRoot, transition);
         }
      }
   }

   /**
    * Registered for both attach-state and pre-draw so that whichever fires first removes both
    * registrations.
    */
   private static void b(ViewGroup sceneRoot, Transition transition) {
      if(transition != null && sceneRoot != null) {
         w.a_2 listener = new w.a_2(transition, sceneRoot);
         sceneRoot.addOnAttachStateChangeListener(listener);
         sceneRoot.getViewTreeObserver().addOnPreDrawListener(listener);
      }

   }

   private static void c(ViewGroup sceneRoot, Transition transition) {
      Object runningMap = a();
      Object running = (ArrayList)((android.support.v4.util.ArrayMap)runningMap).get(sceneRoot);
      if(running != null && ((ArrayList)running).size() > 0) {
         Iterator iterator = ((ArrayList)running).iterator();

         while(iterator.hasNext()) {
            ((Transition)iterator.next()).pause(sceneRoot);
         }
      }

      if(transition != null) {
         transition.captureValues(sceneRoot, true);
      }

      Scene currentScene = Scene.getCurrentScene(sceneRoot);
      if(currentScene != null) {
         currentScene.exit();
      }

   }

   private static class a_2 implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
      Transition a;
      ViewGroup b;

      a_2(Transition transition, ViewGroup sceneRoot) {
         this.a = transition;
         this.b = sceneRoot;
      }

      private void a() {
         this.b.getViewTreeObserver().removeOnPreDrawListener(this);
         this.b.removeOnAttachStateChangeListener(this);
      }

      /**
       * Unregisters both callbacks first so this runs at most once. If the root is no longer in c
       * (detached, or already handled), nothing starts. Always returns true so the frame still
       * draws.
       */
      public boolean onPreDraw() {
         this.a();
         if(!w.c.remove(this.b)) {
            return true;
         } else {
            final android.support.v4.util.ArrayMap runningMap = w.a();
            ArrayList running = (ArrayList)runningMap.get(this.b);
            ArrayList previous = null;
            if(running == null) {
               running = new ArrayList();
               runningMap.put(this.b, running);
            } else if(running.size() > 0) {
               // Snapshot of the transitions already running, taken before this one is added, so
               // resume() below reaches only the older ones and never the new one.
               previous = new ArrayList(running);
            }

            running.add(this.a);
            // Drops each ended transition from the root's list so the list holds only those still
            // running.
            this.a.addListener(new TransitionListenerAdapter() {
               @Override
               public void onTransitionEnd(Transition ended) {
                  ((ArrayList)runningMap.get(a_2.this.b)).remove(ended);
               }
            });
            this.a.captureValues(this.b, false);
            if(previous != null) {
               Iterator iterator = previous.iterator();

               while(iterator.hasNext()) {
                  ((Transition)iterator.next()).resume(this.b);
               }
            }

            this.a.playTransition(this.b);
            return true;
         }
      }

      public void onViewAttachedToWindow(View view) {
      }

      /**
       * A detach before the next pre-draw clears the pending mark, so a later onPreDraw returns
       * without starting anything.
       */
      public void onViewDetachedFromWindow(View view) {
         this.a();
         w.c.remove(this.b);
         ArrayList running = (ArrayList)w.a().get(this.b);
         if(running != null && running.size() > 0) {
            Iterator iterator = running.iterator();

            while(iterator.hasNext()) {
               ((Transition)iterator.next()).resume(this.b);
            }
         }

         this.a.clearValues(true);
      }
   }
}
