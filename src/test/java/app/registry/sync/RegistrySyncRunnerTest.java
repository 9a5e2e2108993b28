/*
 * Runs the whole Spring application against local Redis, MariaDB and a Nacos server on port 8848,
 * then checks what RegistrySyncRunner leaves in each. before() seeds one live and one dead service
 * and removes the runner's own row. Several tests assert state that no test method made, so they
 * rely on a run during context start-up, which comes after that seeding. Tests run in name order,
 * so the one that changes the runner's field runs last.
 */
package app.registry.sync;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.nacos.api.naming.NamingFactory;
import com.alibaba.nacos.api.naming.NamingService;
import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;
import org.junit.jupiter.api.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestMethodOrder(MethodOrderer.MethodName.class)
class RegistrySyncRunnerTest {
    /**
     * Joins name and the deleted flag so one string checks both, for example "Kept/0".
     */
    static final String ROW = "select concat(name, '/', deleted) from sys_oauth_resource where resourceKey=?";
    static final String CLEAN = "delete from sys_oauth_resource where resourceKey in (?, ?)";
    /**
     * Setting deleted to 1 lets a later run show whether it restores the flag.
     */
    static final String UPDATE = "update sys_oauth_resource set name=?, deleted=1 where resourceKey=?";
    static RedisCommands<String, String> redis = RedisClient.create("redis://localhost").connect().sync();
    static JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource("jdbc:mariadb://localhost/registry_sync", "sync", "sync"));
    static NamingService naming;
    @Autowired RegistrySyncRunner runner;
    @LocalServerPort int port;

    @BeforeAll
    static void before() throws Exception {
        naming = NamingFactory.createNamingService("localhost:8848");
        naming.registerInstance("test-live", "127.0.0.1", 9);
        // Only test-live is registered in Nacos, so the runner is expected to drop test-dead from
        // this array and delete its key.
        redis.set("serviceName", "[\"test-live\",\"test-dead\"]");
        redis.set("test-dead", "x");
        db.update("delete from sys_staff");
        // Removing the runner's own row means start-up must insert it, which the first test
        // checks.
        db.update(CLEAN, "registry-sync", "test-dead");
        db.update("insert into sys_oauth_resource values (?, ?, ?, 0)", "test-dead", "Dead", "test-dead");
    }

    @AfterAll
    static void after() throws Exception {
        naming.deregisterInstance("test-live", "127.0.0.1", 9);
        redis.del("serviceName");
        db.update(CLEAN, "registry-sync", "test-dead");
    }

    @Test
    void ownRowIsInsertedThenRestored() throws Exception {
        assertEquals("Registry sync service/0", db.queryForObject(ROW, String.class, "registry-sync"));
        db.update(UPDATE, "Kept", "registry-sync");
        runner.run();
        // The run set deleted back to 0 but kept the edited name.
        assertEquals("Kept/0", db.queryForObject(ROW, String.class, "registry-sync"));
    }

    @Test
    void pruneKeepsLiveNames() throws Exception {
        assertEquals("[\"test-live\"]", redis.get("serviceName"));
        assertEquals(0, redis.exists("test-dead"));
        assertEquals("Dead/1", db.queryForObject(ROW, String.class, "test-dead"));
        redis.del("serviceName");
        runner.run();
        // With the key missing, a run writes an empty JSON array.
        assertEquals("[]", redis.get("serviceName"));
    }

    @Test
    void registersOnConnectorPort() throws Exception {
        // DEFINED_PORT serves on the configured port, so getHttpPort and the Nacos registration
        // must both carry it.
        assertEquals(String.valueOf(port), runner.getHttpPort());
        assertTrue(naming.getAllInstances("registry-sync").stream().anyMatch(i -> i.getPort() == port));
    }

    @Test
    void seedOnlyOnEmptyStaff() {
        // queryForObject throws unless exactly one row comes back, so this also checks that
        // start-up seeded a single admin into the table before() emptied.
        assertEquals("admin", db.queryForObject("select name from sys_staff", String.class));
        // A second call finds staff rows and returns null.
        assertNull(runner.dataSourceInitializer(db.getDataSource()));
    }

    @Test
    void triggerOffChangesNothing() throws Exception {
        redis.set("serviceName", "[\"test-dead\"]");
        db.update(UPDATE, "Off", "registry-sync");
        // The runner bean is shared by all tests. With "True" in nacosTrigger, the run neither
        // prunes Redis nor restores the row.
        ReflectionTestUtils.setField(runner, "nacosTrigger", "True");
        runner.run();
        assertEquals("[\"test-dead\"]", redis.get("serviceName"));
        assertEquals("Off/1", db.queryForObject(ROW, String.class, "registry-sync"));
    }
}
