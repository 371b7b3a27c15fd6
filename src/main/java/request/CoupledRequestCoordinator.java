package request;

import androidx.annotation.GuardedBy;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestCoordinator;
import com.bumptech.glide.request.RequestCoordinator.RequestState;

/**
 * Coordinates two requests, a first request and a thumbnail request, and tracks the state of
 * each under a shared lock.
 */
public class CoupledRequestCoordinator implements RequestCoordinator, Request {

  // A coordinator that is higher in the request tree.
  @Nullable public final RequestCoordinator parent;
  /**
   * Every read and write of the three state fields below happens inside synchronized
   * (requestLock), and the parent is called while this lock is still held.
   */
  public final Object requestLock;

  /**
   * These are written by setRequests without the lock. They are volatile so that readers holding
   * the lock, and isEquivalentTo, which takes no lock, see the new references.
   */
  public volatile Request first;
  public volatile Request thumb;

  /**
   * Both states start as CLEARED, so a new coordinator reports isCleared() true and isRunning() false
   * until begin() runs.
   */
  @GuardedBy("requestLock")
  public RequestState firstState = RequestState.CLEARED;

  @GuardedBy("requestLock")
  public RequestState thumbState = RequestState.CLEARED;

  @GuardedBy("requestLock")
  public boolean isBeginning;

  public CoupledRequestCoordinator(
          Object requestLock, @Nullable RequestCoordinator parent
  ) {
    this.requestLock = requestLock;
    this.parent = parent;
  }

  /**
   * This must run before isAnyResourceSet, onRequestSuccess, begin, clear or pause. Those methods
   * call first or thumb directly, and a null reference there throws NullPointerException.
   */
  public void setRequests(Request first, Request thumb) {
    this.first = first;
    this.thumb = thumb;
  }

  /**
   * Returns true if the parent allows it, the given request is the first request and the first
   * request is not paused.
   */
  @Override
  public boolean canNotifyCleared(Request request) {
    synchronized (requestLock) {
      return parentCanNotifyCleared()
              && request.equals(first)
              && firstState != RequestState.PAUSED;
    }
  }

  /**
   * Returns true if the parent allows it and either the given request is the first request or
   * the first request has not succeeded.
   */
  @Override
  public boolean canSetImage(Request request) {
    synchronized (requestLock) {
      return parentCanSetImage() && (request.equals(first) || firstState != RequestState.SUCCESS);
    }
  }

  /**
   * Returns true if either the thumbnail or the first request returns true.
   */
  @Override
  public boolean isAnyResourceSet() {
    synchronized (requestLock) {
      // The thumbnail is asked first. When it returns true, first.isAnyResourceSet() is not called.
      return thumb.isAnyResourceSet() || first.isAnyResourceSet();
    }
  }

  /**
   * Returns true if the parent allows it, the given request is the first request and neither
   * request returns true from {@link #isAnyResourceSet()}.
   */
  @Override
  public boolean canNotifyStatusChanged(Request request) {
    synchronized (requestLock) {
      // Calling isAnyResourceSet() here re-enters requestLock on the same thread, which Java monitors allow
      // without deadlock.
      return parentCanNotifyStatusChanged() && request.equals(first) && !isAnyResourceSet();
    }
  }

  /**
   * Any request other than thumb is treated as the first request. A success then marks the first
   * request, reports this coordinator (not the child) to the parent, and only after that may clear
   * the thumbnail.
   */
  @Override
  public void onRequestSuccess(Request request) {
    synchronized (requestLock) {
      if (request.equals(thumb)) {
        thumbState = RequestState.SUCCESS;
        return;
      }
      firstState = RequestState.SUCCESS;
      if (parent != null) {
        parent.onRequestSuccess(this);
      }
      // Once the first request has succeeded, the thumbnail is cleared unless it already finished.
      if (!(thumbState == RequestState.SUCCESS || thumbState == RequestState.FAILED)) {
        thumb.clear();
      }
    }
  }

  /**
   * The test is the reverse of onRequestSuccess: any request other than first counts as the thumbnail. A
   * thumbnail failure is recorded but never reported to the parent.
   */
  @Override
  public void onRequestFailed(Request request) {
    synchronized (requestLock) {
      if (!request.equals(first)) {
        thumbState = RequestState.FAILED;
        return;
      }
      firstState = RequestState.FAILED;

      if (parent != null) {
        parent.onRequestFailed(this);
      }
    }
  }

  /**
   * Returns true if the first request has succeeded.
   */
  @Override
  public boolean isComplete() {
    synchronized (requestLock) {
      return this.firstState == RequestState.SUCCESS;
    }
  }

  /**
   * Returns true if the first request is cleared.
   */
  @Override
  public boolean isCleared() {
    synchronized (requestLock) {
      return firstState == RequestState.CLEARED;
    }
  }

  /**
   * Returns the root coordinator (the coordinator with no parent) for this coordinator.
   */
  @Override
  public RequestCoordinator getRoot() {
    synchronized (requestLock) {
      return parent != null ? parent.getRoot() : this;
    }
  }

  /**
   * Starts the thumbnail request unless the first request has already succeeded, then starts the
   * first request, skipping any request that is already running.
   */
  @Override
  public void begin() {
    synchronized (requestLock) {
      // A child's begin() may re-enter on this thread and call clear(), which resets isBeginning. The
      // check before starting the first request then skips it.
      isBeginning = true;
      try {
        // A request that is already RUNNING is not started again, so calling begin() twice does not
        // restart either child.
        if (firstState != RequestState.SUCCESS && thumbState != RequestState.RUNNING) {
          // The state is set before the child starts. A success or failure reported synchronously
          // from inside thumb.begin() therefore overwrites RUNNING rather than being overwritten by
          // it.
          thumbState = RequestState.RUNNING;
          thumb.begin();
        }
        if (isBeginning && firstState != RequestState.RUNNING) {
          firstState = RequestState.RUNNING;
          first.begin();
        }
      } finally {
        // This is reset even if a child's begin() throws.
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
      firstState = thumbState = RequestState.CLEARED;
      thumb.clear();
      first.clear();
    }
  }

  @Override
  public void pause() {
    synchronized (requestLock) {
      // Requests whose state is complete (SUCCESS or FAILED) keep their state and are not paused.
      if (!(thumbState == RequestState.SUCCESS || thumbState == RequestState.FAILED)) {
        thumbState = RequestState.PAUSED;
        thumb.pause();
      }
      if (!(firstState == RequestState.SUCCESS || firstState == RequestState.FAILED)) {
        firstState = RequestState.PAUSED;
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
      return firstState == RequestState.RUNNING;
    }
  }

  /**
   * Returns true if the given request is also a CoupledRequestCoordinator whose first and
   * thumbnail requests match this coordinator's.
   */
  @Override
  public boolean isEquivalentTo(Request o) {
    // This runs without requestLock. Children are compared with isEquivalentTo rather than equals, and a null
    // child matches only a null child.
    if (o instanceof CoupledRequestCoordinator) {
      CoupledRequestCoordinator that = (CoupledRequestCoordinator) o;

      return
          (this.first == null ? that.first == null : this.first.isEquivalentTo(that.first))
          && (this.thumb == null ? that.thumb == null : this.thumb.isEquivalentTo(that.thumb));
    }
    return false;
  }

  /**
   * Callers must hold requestLock. Having no parent always allows the action.
   */
  @GuardedBy("requestLock")
  public final boolean parentCanSetImage() {
    return parent == null || parent.canSetImage(this);
  }

  @GuardedBy("requestLock")
  public final boolean parentCanNotifyStatusChanged() {
    return parent == null || parent.canNotifyStatusChanged(this);
  }

  @GuardedBy("requestLock")
  public final boolean parentCanNotifyCleared() {
    return parent == null || parent.canNotifyCleared(this);
  }

}
