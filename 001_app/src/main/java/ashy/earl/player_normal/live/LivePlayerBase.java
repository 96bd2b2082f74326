/*
 * Abstract base declaring no members beyond an empty constructor.
 */
package ashy.earl.player_normal.live;

public abstract class LivePlayerBase
{
    public LivePlayerBase()
    {}
}
