package request;

import androidx.annotation.GuardedBy;
import androidx.annotation.Nullable;

import request.d_2;
import request.e_2;

/**
 * Coordinates two requests, a first request and a thumbnail request, and tracks the state of
 * each under a shared lock.
 */
public class CoupledRequestCoordinator implements e_2, d_2 {

  // A coordinator that is higher in the request tree.
  @Nullable public final e_2 parent;
  /**
   * Every read and write of the three state fields below happens inside synchronized
   * (requestLock), and the parent is called while this lock is still held.
   */
  public final Object requestLock;

  /**
   * These are written by setRequests without the lock. They are volatile so that readers holding
   * the lock, and j, which takes no lock, see the new references.
   */
  public volatile d_2 first;
  public volatile d_2 thumb;

  /**
   * Both states start as CLEARED, so a new coordinator reports g() true and isRunning() false
   * until h() runs.
   */
  @GuardedBy("requestLock")
  public e_2.a_2 firstState = e_2.a_2.CLEARED;

  @GuardedBy("requestLock")
  public e_2.a_2 thumbState = e_2.a_2.CLEARED;

  @GuardedBy("requestLock")
  public boolean isBeginning;

  public CoupledRequestCoordinator(
          Object requestLock, @Nullable e_2 parent
  ) {
    this.requestLock = requestLock;
    this.parent = parent;
  }

  /**
   * This must run before b, f, h, clear or pause. Those methods call first or thumb directly, and
   * a null reference there throws NullPointerException.
   */
  public void setRequests(d_2 first, d_2 thumb) {
    this.first = first;
    this.thumb = thumb;
  }

  /**
   * Returns true if the parent allows it and either the given request is the first request or
   * the first request has not succeeded.
   */
  @Override
  public boolean a(d_2 request) {
    synchronized (requestLock) {
      return parentCanNotifyCleared() && (request.equals(first) || firstState != e_2.a_2.SUCCESS);
    }
  }

  /**
   * Returns true if the parent allows it, the given request is the first request and the first
   * request is not paused.
   */
  @Override
  public boolean c(d_2 request) {
    synchronized (requestLock) {
      return parentCanSetImage()
              && request.equals(first)
              && firstState != e_2.a_2.PAUSED;
    }
  }

  /**
   * Returns true if either the thumbnail or the first request returns true.
   */
  @Override
  public boolean b() {
    synchronized (requestLock) {
      // The thumbnail is asked first. When it returns true, first.b() is not called.
      return thumb.b() || first.b();
    }
  }

  /**
   * Returns true if the parent allows it, the given request is the first request and neither
   * request returns true from {@link #b()}.
   */
  @Override
  public boolean e(d_2 request) {
    synchronized (requestLock) {
      // Calling b() here re-enters requestLock on the same thread, which Java monitors allow
      // without deadlock.
      return parentCanNotifyStatusChanged() && request.equals(first) && !b();
    }
  }

  /**
   * Any request other than thumb is treated as the first request. A success then marks the first
   * request, reports this coordinator (not the child) to the parent, and only after that may clear
   * the thumbnail.
   */
  @Override
  public void f(d_2 request) {
    synchronized (requestLock) {
      if (request.equals(thumb)) {
        thumbState = e_2.a_2.SUCCESS;
        return;
      }
      firstState = e_2.a_2.SUCCESS;
      if (parent != null) {
        parent.f(this);
      }
      // Once the first request has succeeded, the thumbnail is cleared unless it already finished.
      if (!thumbState.a()) {
        thumb.clear();
      }
    }
  }

  /**
   * The test is the reverse of f: any request other than first counts as the thumbnail. A
   * thumbnail failure is recorded but never reported to the parent.
   */
  @Override
  public void d(d_2 request) {
    synchronized (requestLock) {
      if (!request.equals(first)) {
        thumbState = e_2.a_2.FAILED;
        return;
      }
      firstState = e_2.a_2.FAILED;

      if (parent != null) {
        parent.d(this);
      }
    }
  }

  /**
   * Returns true if the first request has succeeded.
   */
  @Override
  public boolean i() {
    synchronized (requestLock) {
      return this.firstState == e_2.a_2.SUCCESS;
    }
  }

  /**
   * Returns true if the first request is cleared.
   */
  @Override
  public boolean g() {
    synchronized (requestLock) {
      return firstState == e_2.a_2.CLEARED;
    }
  }

  /**
   * Returns the root coordinator (the coordinator with no parent) for this coordinator.
   */
  @Override
  public e_2 getRoot() {
    synchronized (requestLock) {
      return parent != null ? parent.getRoot() : this;
    }
  }

  /**
   * Starts the thumbnail request unless the first request has already succeeded, then starts the
   * first request, skipping any request that is already running.
   */
  @Override
  public void h() {
    synchronized (requestLock) {
      // A child's h() may re-enter on this thread and call clear(), which resets isBeginning. The
      // check before starting the first request then skips it.
      isBeginning = true;
      try {
        // A request that is already RUNNING is not started again, so calling h() twice does not
        // restart either child.
        if (firstState != e_2.a_2.SUCCESS && thumbState != e_2.a_2.RUNNING) {
          // The state is set before the child starts. A success or failure reported synchronously
          // from inside thumb.h() therefore overwrites RUNNING rather than being overwritten by
          // it.
          thumbState = e_2.a_2.RUNNING;
          thumb.h();
        }
        if (isBeginning && firstState != e_2.a_2.RUNNING) {
          firstState = e_2.a_2.RUNNING;
          first.h();
        }
      } finally {
        // This is reset even if a child's h() throws.
        isBeginning = false;
      }
    }
  }

  @Override
  public void clear() {
    synchronized (requestLock) {
      isBeginning = false;
      // States are reset before the children are cleared, so any callback raised during clear sees
      // CLEARED.
      firstState = thumbState = e_2.a_2.CLEARED;
      thumb.clear();
      first.clear();
    }
  }

  @Override
  public void pause() {
    synchronized (requestLock) {
      // Requests whose state returns true from a() keep their state and are not paused.
      if (!thumbState.a()) {
        thumbState = e_2.a_2.PAUSED;
        thumb.pause();
      }
      if (!firstState.a()) {
        firstState = e_2.a_2.PAUSED;
        first.pause();
      }
    }
  }

  /**
   * Returns true if the first request is in a running state.
   */
  @Override
  public boolean isRunning() {
    synchronized (requestLock) {
      return firstState == e_2.a_2.RUNNING;
    }
  }

  /**
   * Returns true if the given request is also a CoupledRequestCoordinator whose first and
   * thumbnail requests match this coordinator's.
   */
  @Override
  public boolean j(d_2 o) {
    // This runs without requestLock. Children are compared with j rather than equals, and a null
    // child matches only a null child.
    if (o instanceof CoupledRequestCoordinator) {
      CoupledRequestCoordinator that = (CoupledRequestCoordinator) o;

      return
          (this.first == null ? that.first == null : this.first.j(that.first))
          && (this.thumb == null ? that.thumb == null : this.thumb.j(that.thumb));
    }
    return false;
  }

  /**
   * Callers must hold requestLock. Having no parent always allows the action.
   */
  @GuardedBy("requestLock")
  public final boolean parentCanSetImage() {
    return parent == null || parent.c(this);
  }

  @GuardedBy("requestLock")
  public final boolean parentCanNotifyStatusChanged() {
    return parent == null || parent.e(this);
  }

  @GuardedBy("requestLock")
  public final boolean parentCanNotifyCleared() {
    return parent == null || parent.a(this);
  }

}
