package dao;

/**
 * Data access of the user tables of the daemon's Room database (ashy.earl.playerdeamon.data).
 */
public interface UserDao {
}
