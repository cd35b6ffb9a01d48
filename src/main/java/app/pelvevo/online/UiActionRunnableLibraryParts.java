// Library-only part of app.pelvevo.online.UiActionRunnable, kept out of the build (README, "Files kept out of
// the build"). R8 merged these lambdas of library classes into UiActionRunnable; no app code constructs these
// kinds. Moved here verbatim from UiActionRunnable.java (PLAN 3.3); they do not compile on their own.
// Origin by kind: 0 androidx.core font request (with the (FingerprintBridge, int) constructor), 3 AutoScrollHelper,
// 4 customview ViewDragHelper, 5 recyclerview FastScroller, 6 DefaultItemAnimator, 7 StaggeredGridLayoutManager,
// 8 androidx.activity, 9-13 androidx.biometric, 14-16 androidx.fragment, 17-19 appcompat (drawable animation,
// popup hover, Toolbar overflow), 20-22 journeyapps (CameraPreview, AutoFocusManager, CameraInstance).
package app.pelvevo.online;

import viewstate.ViewStateHolder;

import recycler.MenuDataSource;
import recycler.MenuItemsData;
import recycler.SlideAnimator;

import scroll.EdgeScroller;
import scroll.ScrollAnimationHost;

import drag.SwipeDismissTracker;

import app.nfc.JpkiUtil;

import holder.ActivityHolder;

import app.log.CameraController;
import app.log.CameraHandler;
import app.log.CameraPreviewState;
import app.log.CameraRequest;

import app.platform.util.FingerprintBridge;

import imageutil.BarcodeViewHelper;

import popup.MenuPopupHelper;
import popup.PopupMenuHelper;

import drawable.ThemedDrawable;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.t;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.internal.NavigationMenuView;
import com.journeyapps.barcodescanner.BarcodeView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Runs one of several deferred UI actions, chosen by kind; each case casts receiver to the type
 * that kind expects, so a receiver of another type throws ClassCastException at that cast.
 */
public final class UiActionRunnable implements Runnable {

    /**
     * The int argument is not stored; only kind 0 and the bridge as receiver are kept.
     */
    public UiActionRunnable(FingerprintBridge fingerprintBridge0, int v) {
        this.kind = 0;
        this.receiver = fingerprintBridge0;
    }

    @Override
    public final void run() {
        // A kind with no case here, such as 1 or 2, matches nothing, so run returns without
        // acting.
        switch(this.kind) {
            case 0: {
                FingerprintBridge fingerprintBridge0 = (FingerprintBridge)this.receiver;
                Object object0 = fingerprintBridge0.host;
                return;
            }
            // Kind 3 is one frame of an auto-scroll loop: it scrolls the list once and reposts
            // this same runnable, so it repeats every animation frame until animating is cleared
            // or the ramp-down ends.
            case 3: {
                ScrollAnimationHost scrollAnimationHost0 = (ScrollAnimationHost)this.receiver;
                if(scrollAnimationHost0.animating) {
                    boolean z = scrollAnimationHost0.needsReset;
                    EdgeScroller edgeScroller0 = scrollAnimationHost0.scroller;
                    // needsReset starts a new ramp: the start and delta times become now, stopTime
                    // of -1 marks that no ramp-down has begun, and stopValue is set to 0.5.
                    if(z) {
                        scrollAnimationHost0.needsReset = false;
                        long v6 = AnimationUtils.currentAnimationTimeMillis();
                        edgeScroller0.startTime = v6;
                        edgeScroller0.stopTime = -1L;
                        edgeScroller0.deltaTime = v6;
                        edgeScroller0.stopValue = 0.5f;
                    }
                    // Frames continue while no ramp-down has begun (stopTime not above 0) or the
                    // ramp-down is still within rampDownDuration; for example, stopTime 1000 and
                    // rampDownDuration 500 keep frames running until time 1500, and after that
                    // animating is cleared.
                    if(edgeScroller0.stopTime <= 0L || AnimationUtils.currentAnimationTimeMillis() <= edgeScroller0.stopTime + edgeScroller0.rampDownDuration) {
                        View view0 = scrollAnimationHost0.targetView;
                        // When shouldAnimate returns false, control skips the scroll and reaches
                        // the line that clears animating, which ends the loop.
                        if(scrollAnimationHost0.shouldAnimate()) {
                            if(scrollAnimationHost0.needsCancel) {
                                // Cancel any touch sequence in progress on the target view.
                                scrollAnimationHost0.needsCancel = false;
                                long v7 = SystemClock.uptimeMillis();
                                // Action code 3 is MotionEvent.ACTION_CANCEL with zero
                                // coordinates; the event comes from a pool through obtain, so it
                                // is recycled right after dispatch.
                                MotionEvent motionEvent0 = MotionEvent.obtain(v7, v7, 3, 0.0f, 0.0f, 0);
                                view0.onTouchEvent(motionEvent0);
                                motionEvent0.recycle();
                            }
                            // A deltaTime of 0 means no start time was ever recorded for this
                            // scroller, so no elapsed time can be measured.
                            if(edgeScroller0.deltaTime == 0L) {
                                throw new RuntimeException("Cannot compute scroll delta before calling start()");
                            }
                            long v8 = AnimationUtils.currentAnimationTimeMillis();
                            float f = edgeScroller0.getValueAt(v8);
                            // The elapsed time since the previous frame is taken before deltaTime
                            // moves to now, so each frame measures only its own interval.
                            long v9 = v8 - edgeScroller0.deltaTime;
                            edgeScroller0.deltaTime = v8;
                            // The factor 4f - 4f*f equals 4f(1 - f), which is 0 at f = 0 and f = 1
                            // and peaks at 1 when f = 0.5; for example, f 0.5, 16 ms elapsed and
                            // targetVelocity 2 give 16 * 1 * 2 = 32, and the int cast truncates
                            // toward zero, so a product of 0.9 scrolls nothing.
                            int v10 = (int)(((float)v9) * (f * 4.0f + -4.0f * f * f) * edgeScroller0.targetVelocity);
                            scrollAnimationHost0.listView.scrollListBy(v10);
                            WeakHashMap weakHashMap0 = ViewStateHolder.viewStates;
                            // Reposting on the target view runs this same object again on the next
                            // animation frame, with the same kind and receiver.
                            view0.postOnAnimation(this);
                            return;
                        }
                    }
                    // With animating false, later runs return at the first check until the flag is
                    // set again.
                    scrollAnimationHost0.animating = false;
                    return;
                }
                return;
            }
            case 4: {
                ((SwipeDismissTracker)this.receiver).setDragState(0);
                return;
            }
            // Kind 5 animates the value back to 0 over 500 ms; state 1 cancels the running
            // animation and then falls through into state 2 because it has no break, so both
            // states start from the current value, and any other state does nothing.
            case 5: {
                SlideAnimator slideAnimator0 = (SlideAnimator)this.receiver;
                int v = slideAnimator0.animationState;
                ValueAnimator valueAnimator0 = slideAnimator0.showHideAnimator;
                switch(v) {
                    case 1: {
                        valueAnimator0.cancel();
                    }
                    case 2: {
                        slideAnimator0.animationState = 3;
                        // Starting from getAnimatedValue avoids a jump: a value currently at 0.6
                        // animates from 0.6 to 0, not from the animation's earlier start; the
                        // animated value must be a Float or the cast fails.
                        valueAnimator0.setFloatValues(new float[]{((float)(((Float)valueAnimator0.getAnimatedValue()))), 0.0f});
                        valueAnimator0.setDuration(500L);
                        valueAnimator0.start();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 6: {
                // Kind 6 processes the data source's four pending lists in the order removals,
                // moves, changes, additions; a null source means nothing is done.
                MenuDataSource menuDataSource0 = ((NavigationMenuView)this.receiver).E;
                if(menuDataSource0 != null) {
                    MenuItemsData menuItemsData0 = (MenuItemsData)menuDataSource0;
                    ArrayList arrayList1 = menuItemsData0.pendingRemovals;
                    boolean z1 = arrayList1.isEmpty();
                    ArrayList arrayList2 = menuItemsData0.pendingMoves;
                    boolean z2 = arrayList2.isEmpty();
                    ArrayList arrayList3 = menuItemsData0.pendingChanges;
                    boolean z3 = arrayList3.isEmpty();
                    ArrayList arrayList4 = menuItemsData0.pendingAdditions;
                    boolean z4 = arrayList4.isEmpty();
                    // The block runs when at least one of the four lists has entries; when all
                    // four are empty nothing runs.
                    if(!z1 || !z2 || !z4 || !z3) {
                        Iterator iterator0 = arrayList1.iterator();
                        if(iterator0.hasNext()) {
                            iterator0.next().getClass();
                            throw new ClassCastException();
                        }
                        arrayList1.clear();
                        // Moves, changes and additions each follow one pattern: copy the pending
                        // list into a batch, add the batch to its batch list, clear the pending
                        // list, then clear the batch and remove it again once it has been
                        // processed.
                        if(!z2) {
                            ArrayList arrayList5 = new ArrayList(arrayList2);
                            menuItemsData0.movesList.add(arrayList5);
                            arrayList2.clear();
                            // The emptiness flags were captured before any list was cleared, so
                            // they still describe the lists as they were on entry; z1 false here
                            // means removals had entries even though arrayList1 is empty by now.
                            if(!z1) {
                                JpkiUtil.requireNull(arrayList5.get(0));
                                throw null;
                            }
                            Iterator iterator1 = arrayList5.iterator();
                            if(iterator1.hasNext()) {
                                JpkiUtil.requireNull(iterator1.next());
                                throw null;
                            }
                            arrayList5.clear();
                            menuItemsData0.movesList.remove(arrayList5);
                        }
                        if(!z3) {
                            ArrayList arrayList6 = new ArrayList(arrayList3);
                            menuItemsData0.changesList.add(arrayList6);
                            arrayList3.clear();
                            if(!z1) {
                                JpkiUtil.requireNull(arrayList6.get(0));
                                throw null;
                            }
                            Iterator iterator2 = arrayList6.iterator();
                            if(iterator2.hasNext()) {
                                JpkiUtil.requireNull(iterator2.next());
                                throw null;
                            }
                            arrayList6.clear();
                            menuItemsData0.changesList.remove(arrayList6);
                        }
                        if(!z4) {
                            ArrayList arrayList7 = new ArrayList(arrayList4);
                            menuItemsData0.additionsList.add(arrayList7);
                            arrayList4.clear();
                            // For additions the check covers all three earlier kinds, so the
                            // additions batch is handled differently if removals, moves or changes
                            // had entries when the run began.
                            if(!z1 || !z2 || !z3) {
                                Math.max((!z2 ? menuItemsData0.moveDuration : 0L), (z3 ? 0L : menuItemsData0.changeDuration));
                                throw JpkiUtil.newIndexCastException(arrayList7, 0);
                            }
                            Iterator iterator3 = arrayList7.iterator();
                            if(iterator3.hasNext()) {
                                iterator3.next().getClass();
                                throw new ClassCastException();
                            }
                            arrayList7.clear();
                            menuItemsData0.additionsList.remove(arrayList7);
                        }
                    }
                }
                return;
            }
            case 7: {
                ((StaggeredGridLayoutManager)this.receiver).J();
                return;
            }
            case 8: {
                androidx.activity.c_2.e(((androidx.activity.c_2)this.receiver));
                return;
            }
            case 9: {
                ((androidx.biometric.c_2)this.receiver).a.Y.getClass();
                return;
            }
            case 10: {
                ((androidx.biometric.e_2)this.receiver).d0 = true;
                return;
            }
            case 11: {
                // Both branches below pass code 13 to z0 together with a text that stays empty
                // when its source gives null.
                boolean z5 = androidx.biometric.i_2.b();
                androidx.biometric.g_2 g_20 = (androidx.biometric.g_2)this.receiver;
                androidx.biometric.i_2 i_20 = (androidx.biometric.i_2)g_20.c;
                CharSequence charSequence1 = "";
                // The first branch needs both a true result from b() and a non-null f; when either
                // is missing, control goes to the second branch.
                if(z5) {
                    androidx.biometric.e_2 e_20 = i_20.f;
                    if(e_20 != null) {
                        CharSequence charSequence0 = e_20.Z;
                        if(charSequence0 != null) {
                            charSequence1 = charSequence0;
                        }
                        i_20.c.z0(13, charSequence1);
                        i_20.f.D();
                        return;
                    }
                }
                androidx.biometric.n_2 n_20 = i_20.d;
                // The second branch needs both d and e to be non-null; otherwise kind 11 returns
                // without calling z0.
                if(n_20 != null && i_20.e != null) {
                    // The text is read from the "negative_text" entry of the g0 bundle, and a
                    // missing entry leaves it empty.
                    CharSequence charSequence2 = n_20.g0.getCharSequence("negative_text");
                    if(charSequence2 != null) {
                        charSequence1 = charSequence2;
                    }
                    i_20.c.z0(13, charSequence1);
                    i_20.e.C(2);
                }
                return;
            }
            case 12: {
                androidx.biometric.o_2 o_20 = (androidx.biometric.o_2)this.receiver;
                ((androidx.biometric.p_2)o_20.d.value).W.z0(o_20.b, o_20.c);
                return;
            }
            case 13: {
                ((androidx.biometric.p_2)((ActivityHolder)this.receiver).value).W.getClass();
                return;
            }
            case 14: {
                ((t)this.receiver).G();
                return;
            }
            case 15: {
                androidx.fragment.app.k_2 k_20 = (androidx.fragment.app.k_2)this.receiver;
                androidx.fragment.app.e_2 e_21 = k_20.b;
                // Kind 15 acts only when f() returns non-null; it clears field a of d() before
                // calling V.
                if(e_21.f() != null) {
                    e_21.d().a = null;
                    // The second argument is J.c, or 0 when J is null, so a null J never reaches
                    // the field read.
                    k_20.c.V(e_21, (e_21.J == null ? 0 : e_21.J.c), 0, 0, false);
                }
                return;
            }
            case 16: {
                androidx.fragment.app.C_2.i(((ArrayList)this.receiver), 4);
                return;
            }
            case 17: {
                ThemedDrawable themedDrawable0 = (ThemedDrawable)this.receiver;
                // invalidateSelf asks the drawable's callback for a redraw, so the state that
                // animate(true) starts is drawn.
                themedDrawable0.animate(true);
                themedDrawable0.invalidateSelf();
                return;
            }
            case 18: {
                MenuPopupHelper menuPopupHelper0 = (MenuPopupHelper)this.receiver;
                // The stored hover runnable is cleared before the drawable state is refreshed.
                menuPopupHelper0.hoverRunnable = null;
                menuPopupHelper0.drawableStateChanged();
                return;
            }
            case 19: {
                // Kind 19 shows the overflow menu only when the toolbar's b view and that view's u
                // helper are both non-null; otherwise it does nothing.
                ActionMenuView actionMenuView0 = ((Toolbar)this.receiver).b;
                if(actionMenuView0 != null) {
                    PopupMenuHelper popupMenuHelper0 = ((ActionMenuView)actionMenuView0).u;
                    if(popupMenuHelper0 != null) {
                        popupMenuHelper0.showOverflowMenu();
                        return;
                    }
                }
                return;
            }
            case 20: {
                // The holder's value must be a BarcodeView, or the cast fails before configure is
                // called.
                BarcodeViewHelper.configure(((BarcodeView)((ActivityHolder)this.receiver).value));
                return;
            }
            case 21: {
                CameraPreviewState cameraPreviewState0 = ((CameraRequest)this.receiver).previewState;
                // busy is cleared before restart is called.
                cameraPreviewState0.busy = false;
                cameraPreviewState0.restart();
                return;
            }
            case 22: {
                // Hands the preview callback to the camera for a single frame, if the camera is previewing.
                MultiTaskRunnable multiTaskRunnable0 = (MultiTaskRunnable)this.receiver;
                CameraController cameraController0 = ((CameraHandler)multiTaskRunnable0.target).controller;
                ActivityHolder activityHolder0 = (ActivityHolder)multiTaskRunnable0.payload;
                // When the camera is null or not previewing, the request is dropped without any
                // callback.
                if(cameraController0.camera != null && cameraController0.previewing) {
                    // The holder is stored on the shared callback object before it is registered,
                    // so the frame delivered next goes to this request's holder;
                    // setOneShotPreviewCallback delivers at most one frame and then unregisters
                    // the callback.
                    cameraController0.previewCallback.callback = activityHolder0;
                    cameraController0.camera.setOneShotPreviewCallback(cameraController0.previewCallback);
                    return;
                }
                return;
            }
        }
    }
}
