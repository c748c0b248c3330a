/*
 * Keeps eight running counts of Wi-Fi sessions, split by protected versus unprotected and by
 * plain, accelerated, deadzone and deadzone-accelerated, and derives three totals from them. Each
 * count starts at zero and can be replaced with its setter or grown with its addTo method. The
 * totals are recomputed from the current fields on every call. The deadzone-accelerated counts
 * feed both the deadzone and the accelerated totals, and the plain counts feed none of the three.
 */
package com.velledex.utilities;

public class WifiSessionCounts {

	//Session Counts
	Long protectedWifiSessionsCount;
	/**
	 * Fields are package-private, so code in the same package can change them without going
	 * through the setters or addTo methods.
	 */
	Long unProtectedWifiSessionsCount;
	Long protectedWifiSessionsAcceleratedCount;
	Long unProtectedWifiSessionsAcceleratedCount;
	Long protectedWifiSessionsDeadzoneCount;


	Long unProtectedWifiSessionsDeadzoneCount;
	Long protectedWifiSessionsDeadzoneAcceleratedCount;
	Long unProtectedWifiSessionsDeadzoneAcceleratedCount;

	/**
	 * Each boxed field starts at zero, so the first addTo or total call has a value to unbox
	 * instead of null.
	 */
	public WifiSessionCounts() {
		this.protectedWifiSessionsCount = 0L;
		this.unProtectedWifiSessionsCount = 0L;
		this.protectedWifiSessionsAcceleratedCount = 0L;
		this.unProtectedWifiSessionsAcceleratedCount = 0L;
		this.protectedWifiSessionsDeadzoneCount = 0L;


		this.unProtectedWifiSessionsDeadzoneCount = 0L;
		this.protectedWifiSessionsDeadzoneAcceleratedCount = 0L;
		this.unProtectedWifiSessionsDeadzoneAcceleratedCount = 0L;
	}

	public Long getProtectedWifiSessionsCount() {
		return protectedWifiSessionsCount;
	}

	/**
	 * Replaces the count outright and accepts any value, including negative ones or null.
	 */
	public void setProtectedWifiSessionsCount(
			final Long protectedWifiSessionsCount) {
		this.protectedWifiSessionsCount = protectedWifiSessionsCount;
	}

	/**
	 * Unboxes both sides, so a null argument, or a field earlier set to null, throws
	 * NullPointerException. A sum past Long.MAX_VALUE wraps around without error. The other addTo
	 * methods follow the same rules.
	 */
	public void addToProtectedWifiSessionsCount(final Long protectedWifiSessionsCount){
		this.protectedWifiSessionsCount = this.protectedWifiSessionsCount +  protectedWifiSessionsCount;
	}

	public Long getUnProtectedWifiSessionsCount() {
		return unProtectedWifiSessionsCount;
	}

	public void setUnProtectedWifiSessionsCount(
			final Long unProtectedWifiSessionsCount) {
		this.unProtectedWifiSessionsCount = unProtectedWifiSessionsCount;
	}

	/**
	 * Accumulates onto the current value; only the setter resets it.
	 */
	public void addToUnProtectedWifiSessionsCount(final Long unProtectedWifiSessionsCount){
		this.unProtectedWifiSessionsCount = this.unProtectedWifiSessionsCount +  unProtectedWifiSessionsCount;
	}

	public Long getProtectedWifiSessionsAcceleratedCount() {
		return protectedWifiSessionsAcceleratedCount;
	}

	public void setProtectedWifiSessionsAcceleratedCount(
			final Long protectedWifiSessionsAcceleratedCount) {
		this.protectedWifiSessionsAcceleratedCount = protectedWifiSessionsAcceleratedCount;
	}

	public void addToProtectedWifiSessionsAcceleratedCount(final Long protectedWifiSessionsAcceleratedCount){
		this.protectedWifiSessionsAcceleratedCount = this.protectedWifiSessionsAcceleratedCount  + protectedWifiSessionsAcceleratedCount;
	}

	public Long getUnProtectedWifiSessionsAcceleratedCount() {
		return unProtectedWifiSessionsAcceleratedCount;
	}

	public void setUnProtectedWifiSessionsAcceleratedCount(
			final Long unProtectedWifiSessionsAcceleratedCount) {
		this.unProtectedWifiSessionsAcceleratedCount = unProtectedWifiSessionsAcceleratedCount;
	}

	public void addToUnProtectedWifiSessionsAcceleratedCount(final Long unProtectedWifiSessionsAcceleratedCount){
		this.unProtectedWifiSessionsAcceleratedCount = this.unProtectedWifiSessionsAcceleratedCount +  unProtectedWifiSessionsAcceleratedCount;
	}

	/**
	 * Counts deadzone sessions that were not accelerated; accelerated ones in a deadzone go to the
	 * deadzone-accelerated field.
	 */
	public Long getProtectedWifiSessionsDeadzoneCount() {
		return protectedWifiSessionsDeadzoneCount;
	}

	public void setProtectedWifiSessionsDeadzoneCount(
			final Long protectedWifiSessionsDeadzoneCount) {
		this.protectedWifiSessionsDeadzoneCount = protectedWifiSessionsDeadzoneCount;
	}

	public void addToProtectedWifiSessionsDeadzoneCount(final Long protectedWifiSessionsDeadzoneCount){
		this.protectedWifiSessionsDeadzoneCount = this.protectedWifiSessionsDeadzoneCount +  protectedWifiSessionsDeadzoneCount;
	}

	public Long getUnProtectedWifiSessionsDeadzoneCount() {
		return unProtectedWifiSessionsDeadzoneCount;
	}

	public void setUnProtectedWifiSessionsDeadzoneCount(
			final Long unProtectedWifiSessionsDeadzoneCount) {
		this.unProtectedWifiSessionsDeadzoneCount = unProtectedWifiSessionsDeadzoneCount;
	}

	public void addToUnProtectedWifiSessionsDeadzoneCount(final Long unProtectedWifiSessionsDeadzoneCount){
		this.unProtectedWifiSessionsDeadzoneCount = this.unProtectedWifiSessionsDeadzoneCount +  unProtectedWifiSessionsDeadzoneCount;
	}

	/**
	 * Feeds both getTotalWifiSessionsDeadzoneCount and getTotalWifiSessionsAcceleratedCount.
	 */
	public Long getProtectedWifiSessionsDeadzoneAcceleratedCount() {
		return protectedWifiSessionsDeadzoneAcceleratedCount;
	}

	public void setProtectedWifiSessionsDeadzoneAcceleratedCount(
			final Long protectedWifiSessionsDeadzoneAcceleratedCount) {
		this.protectedWifiSessionsDeadzoneAcceleratedCount = protectedWifiSessionsDeadzoneAcceleratedCount;
	}

	public void addToProtectedWifiSessionsDeadzoneAcceleratedCount(final Long protectedWifiSessionsDeadzoneAcceleratedCount){
		this.protectedWifiSessionsDeadzoneAcceleratedCount = this.protectedWifiSessionsDeadzoneAcceleratedCount  + protectedWifiSessionsDeadzoneAcceleratedCount;
	}

	public Long getUnProtectedWifiSessionsDeadzoneAcceleratedCount() {
		return unProtectedWifiSessionsDeadzoneAcceleratedCount;
	}

	public void setUnProtectedWifiSessionsDeadzoneAcceleratedCount(
			final Long unProtectedWifiSessionsDeadzoneAcceleratedCount) {
		this.unProtectedWifiSessionsDeadzoneAcceleratedCount = unProtectedWifiSessionsDeadzoneAcceleratedCount;
	}

	public void addToUnProtectedWifiSessionsDeadzoneAcceleratedCount(final Long unProtectedWifiSessionsDeadzoneAcceleratedCount){
		this.unProtectedWifiSessionsDeadzoneAcceleratedCount = this.unProtectedWifiSessionsDeadzoneAcceleratedCount + unProtectedWifiSessionsDeadzoneAcceleratedCount;
	}

	/**
	 * Counts every session except the plain protected and unprotected ones. Example: protected
	 * deadzone 2, unprotected accelerated 3 and protected deadzone-accelerated 1 give 6 here, 3
	 * for the deadzone total and 4 for the accelerated total. The result is 6, not 3 + 4, because
	 * the deadzone-accelerated session sits in both of those totals but is counted once here.
	 */
	public Long getTotalWifiSessionsBondedCount(){
		return this.protectedWifiSessionsDeadzoneCount +  this.unProtectedWifiSessionsDeadzoneCount + this.protectedWifiSessionsAcceleratedCount + this.unProtectedWifiSessionsAcceleratedCount + this.protectedWifiSessionsDeadzoneAcceleratedCount + this.unProtectedWifiSessionsDeadzoneAcceleratedCount;
	}

	/**
	 * Sums the deadzone and deadzone-accelerated counts for both protected and unprotected
	 * sessions; a null field throws on unboxing.
	 */
	public Long getTotalWifiSessionsDeadzoneCount(){
		return this.protectedWifiSessionsDeadzoneCount +  this.unProtectedWifiSessionsDeadzoneCount + this.protectedWifiSessionsDeadzoneAcceleratedCount + this.unProtectedWifiSessionsDeadzoneAcceleratedCount;
	}

	/**
	 * Sums the accelerated and deadzone-accelerated counts for both protected and unprotected
	 * sessions, so sessions both accelerated and in a deadzone appear here and in the deadzone
	 * total.
	 */
	public Long getTotalWifiSessionsAcceleratedCount(){
		return this.protectedWifiSessionsAcceleratedCount + this.unProtectedWifiSessionsAcceleratedCount + this.protectedWifiSessionsDeadzoneAcceleratedCount + this.unProtectedWifiSessionsDeadzoneAcceleratedCount;
	}

}
