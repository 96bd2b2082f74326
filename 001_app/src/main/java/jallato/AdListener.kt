package jallato

/**
 * Told by AdDataHelper when the ad task changes (null when there is none).
 */
fun interface AdListener {
    fun onTaskChanged(task: AdTask?)
}
