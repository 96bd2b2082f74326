package dao;

/**
 * Data access of the resource tables of the daemon's Room database (ashy.earl.playerdeamon.data).
 */
public interface ResourceDao {
}
