package android.support.transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class w {
   // Transition used when none is given
   private static Transition defaultTransition = new AutoTransition();
   // Scene roots still waiting for their first pre-draw
   private static ArrayList<ViewGroup> pendingRoots = new ArrayList<>();
   // Per-thread map of the transitions running on each scene root
   private static ThreadLocal<WeakReference<android.support.v4.util.ArrayMap<ViewGroup, ArrayList<Transition>>>> runningTransitions = new ThreadLocal<>();

   /**
    * The map is held weakly per thread, so it can be collected and silently replaced by an empty
    * one; callers must cope with a missing list for a root.
    */
   static android.support.v4.util.ArrayMap<ViewGroup, ArrayList<Transition>> a() {
      WeakReference reference = (WeakReference)runningTransitions.get();
      if(reference == null || reference.get() == null) {
         android.support.v4.util.ArrayMap runningMap = new android.support.v4.util.ArrayMap();
         reference = new WeakReference(runningMap);
         runningTransitions.set(reference);
      }

      return (android.support.v4.util.ArrayMap)reference.get();
   }

   /**
    * Does nothing while the root is already pending in pendingRoots, or when ViewCompat.isLaidOut returns false for it.
    * Otherwise the root is marked pending before the listener is attached, so onPreDraw's removal
    * from pendingRoots succeeds only once.
    */
   public static void a(ViewGroup sceneRoot, Transition transition) {
      if(!pendingRoots.contains(sceneRoot)) {
         boolean ready = android.support.v4.view.ViewCompat.isLaidOut(sceneRoot);
         if(ready) {
            pendingRoots.add(sceneRoot);
            // A null transition falls back to the shared defaultTransition.
            if(transition == null) {
               transition = defaultTransition;
            }

            transition = transition.clone();
            pauseRunningAndCapture(sceneRoot, transition);
            Scene.setCurrentScene(sceneRoot, null);
            listenForPreDraw(sceneRoot, transition);
         }
      }
   }

   /**
    * Registered for both attach-state and pre-draw so that whichever fires first removes both
    * registrations.
    */
   private static void listenForPreDraw(ViewGroup sceneRoot, Transition transition) {
      if(transition != null && sceneRoot != null) {
         w.a_2 listener = new w.a_2(transition, sceneRoot);
         sceneRoot.addOnAttachStateChangeListener(listener);
         sceneRoot.getViewTreeObserver().addOnPreDrawListener(listener);
      }

   }

   private static void pauseRunningAndCapture(ViewGroup sceneRoot, Transition transition) {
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
      Transition transition;
      ViewGroup sceneRoot;

      a_2(Transition transition, ViewGroup sceneRoot) {
         this.transition = transition;
         this.sceneRoot = sceneRoot;
      }

      private void removeListeners() {
         this.sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
         this.sceneRoot.removeOnAttachStateChangeListener(this);
      }

      /**
       * Unregisters both callbacks first so this runs at most once. If the root is no longer in pendingRoots
       * (detached, or already handled), nothing starts. Always returns true so the frame still
       * draws.
       */
      public boolean onPreDraw() {
         this.removeListeners();
         if(!w.pendingRoots.remove(this.sceneRoot)) {
            return true;
         } else {
            final android.support.v4.util.ArrayMap runningMap = w.a();
            ArrayList running = (ArrayList)runningMap.get(this.sceneRoot);
            ArrayList previous = null;
            if(running == null) {
               running = new ArrayList();
               runningMap.put(this.sceneRoot, running);
            } else if(running.size() > 0) {
               // Snapshot of the transitions already running, taken before this one is added, so
               // resume() below reaches only the older ones and never the new one.
               previous = new ArrayList(running);
            }

            running.add(this.transition);
            // Drops each ended transition from the root's list so the list holds only those still
            // running.
            this.transition.addListener(new TransitionListenerAdapter() {
               @Override
               public void onTransitionEnd(Transition ended) {
                  ((ArrayList)runningMap.get(a_2.this.sceneRoot)).remove(ended);
               }
            });
            this.transition.captureValues(this.sceneRoot, false);
            if(previous != null) {
               Iterator iterator = previous.iterator();

               while(iterator.hasNext()) {
                  ((Transition)iterator.next()).resume(this.sceneRoot);
               }
            }

            this.transition.playTransition(this.sceneRoot);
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
         this.removeListeners();
         w.pendingRoots.remove(this.sceneRoot);
         ArrayList running = (ArrayList)w.a().get(this.sceneRoot);
         if(running != null && running.size() > 0) {
            Iterator iterator = running.iterator();

            while(iterator.hasNext()) {
               ((Transition)iterator.next()).resume(this.sceneRoot);
            }
         }

         this.transition.clearValues(true);
      }
   }
}
