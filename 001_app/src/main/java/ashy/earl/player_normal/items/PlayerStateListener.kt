/*
 * Adapts HdmiService preview-state callbacks: state 1 is forwarded to the item listener as
 * onPrepared, and all other states are ignored.
 */
package ashy.earl.player_normal.items

import app.talrotor.HdmiService

class PlayerStateListener( val listener: PlayerItem.ItemListener ) : HdmiService.PreviewStateListener {
    override fun onPreviewState( state: Int ) {
        when( state ) {
            1 -> listener.onPrepared()
            else -> {}
        }
    }
}
