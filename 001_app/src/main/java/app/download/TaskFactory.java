/*
 * Declares a factory that builds a DownloadTask for a source and listener, plus static helpers
 * that each wrap a key, a target and argument values in a new Callback. Every static method here
 * has the identical body, so any one can stand in for another; the name never changes what is
 * bound. DownloadTask hands the result of bind to TaskExecutor.post with its static handles as
 * keys, and nothing here posts or runs the Callback itself.
 */
package app.download;

import app.task.Callback;
import app.task.EventUtils;

/**
 * Creates one DownloadTask per source, wired to the given listener.
 *
 * Its static forms bind a method key to a target and argument values, giving a task to post,
 * schedule or hand over as a reply. The callers name the same operation in many ways (create,
 * bind, createTask, callback, withOneArg, ...): every form binds the values given, in order, and
 * returns the bound task. A reply is bound without values; its (result, error) are set when it is
 * answered. (Tasks, Bindings and Closures were other names of these forms.)
 */
public interface TaskFactory {
	/**
	 * The returned task delivers listener calls on the executor current when it is constructed.
	 */
	DownloadTask createTask(String source, DownloadTask.Listener listener);

	/**
	 * The values are passed on as the varargs array, so a single null value such as the null error
	 * from onFinish stays a one-element array.
	 */
	public static Callback bind(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * bind1 through bind4 accept any number of values; the digit neither limits nor checks the
	 * count.
	 */
	public static Callback bind1(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bind2(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bind3(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bind4(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindArg(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindArgs(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindCallback(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindFlag(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindFourArgs(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindFunction(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindMethod(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * Despite the name, values passed here are bound exactly as in bind.
	 */
	public static Callback bindNoArg(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindNoArgs(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindOneArg(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindPartial(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * Built the same way as bind, so values given now are bound at once; nothing here leaves slots
	 * for a later answer.
	 */
	public static Callback bindReply(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindResult(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindThreeArgs(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindTwoArgs(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindWith(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindWithArg(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback bindWithPair(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * Nothing is called or posted here; only a Callback is returned.
	 */
	public static Callback callTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback callback(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback callbackTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback chainTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * Same as bind; callers may use either.
	 */
	public static Callback create(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createAction(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createActivity(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createApp(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createCallback(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * Cancels nothing itself; it returns a Callback bound like any other.
	 */
	public static Callback createCancelTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * No delay is set here; only key, target and values reach the Callback, so any delay is for
	 * the caller to apply when posting.
	 */
	public static Callback createDelayedTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createDidGotNewRequest(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createDidSendResponse(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createFetch(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createLinkTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createReadRequest(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createRemove(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createSendResponse(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * Shares its name with the abstract createTask above but takes a key and returns a Callback,
	 * not a DownloadTask; the argument types choose which one is called.
	 */
	public static Callback createTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createTaskWithArg(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createTaskWithArgs(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createUserAction(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createVerify(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createWithArg(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createWithArgs(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback createWithCode(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * No file is opened; the values are bound as given.
	 */
	public static Callback createWithFile(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback fetchTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback fromAction(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * Wraps no existing callback; it builds a new Callback from the key, target and values.
	 */
	public static Callback fromCallback(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback methodTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback newCallback(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback newMethodTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback newTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback newTaskWithArg(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * Allocates a new Callback on each call; no instance is reused here.
	 */
	public static Callback obtain(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback obtainWithArgs(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * Holds no progress logic; DownloadTask binds its progress reports through bind with
	 * progressHandle.
	 */
	public static Callback progressTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback receiveTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * Releases nothing itself; DownloadTask's release goes through bind with releaseHandle.
	 */
	public static Callback releaseTask(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * Nothing is scheduled here; the returned Callback still has to be handed to an executor.
	 */
	public static Callback schedule(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback task(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback taskWithArg(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback taskWithArgs(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	/**
	 * Takes values just like withOneArg, withTwoArgs and withThreeArgs below; none of these names
	 * restricts the count.
	 */
	public static Callback withNoArgs(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback withOneArg(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback withThreeArgs(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
	public static Callback withTwoArgs(EventUtils key, Object target, Object... args) { return new Callback(key, target, args); }
}
