/*
 * At startup, when the nacos-trigger setting is "true", reconciles a JSON list of service names
 * held in Redis against the Nacos naming server. Names with no live instances lose their Redis key
 * and have their sys_oauth_resource row soft-deleted. This application's own resource row is then
 * inserted or revived. If auto-registration is available, the app registers with the HTTP
 * connector port, falling back to server.port. A DataSourceInitializer bean runs data.sql only
 * while sys_staff is empty.
 */
package app.registry.sync;

import com.alibaba.cloud.nacos.registry.NacosAutoServiceRegistration;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.nacos.api.naming.NamingFactory;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.mbap.mybatis.redis.RedisClient;
import com.mbap.mybatis.ty.service.BaseDao;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Component;

@Order(value=1)
@Component("MyCommandLineRunner")
public class RegistrySyncRunner implements CommandLineRunner {
    @Autowired
    private BaseDao baseDao;

    /**
     * Kept as a string and compared exactly, so any value but "true" makes run do nothing.
     */
    @Value("${configitem.nacos-trigger:true}")
    private String nacosTrigger;
    @Autowired
    private RedisClient redisClient;
    @Value("${spring.cloud.nacos.discovery.server-addr:}")
    private String serverAddr;
    @Value("${spring.application.description:}")
    private String description;
    @Value("${spring.application.name:}")
    private String applicationName;
    @Autowired(required = false)
    private NacosAutoServiceRegistration registration;
    @Value("${server.port}")
    private Integer port;

    @Override
    public void run(String... strings) throws Exception {
        if ("true".equals(nacosTrigger)) {
            NamingService namingService = NamingFactory.createNamingService(serverAddr);
            // When parsing yields null, the loop below iterates an empty array and the key is
            // later rewritten as an empty list.
            JSONArray serviceArray = JSON.parseArray((String) redisClient.get("serviceName"));
            JSONArray redisService = new JSONArray();
            for (Object ser : serviceArray == null ? new JSONArray() : serviceArray) {
                List<Instance> instances = namingService.getAllInstances(ser.toString());
                if (instances.size() > 0) {
                    // The group prefix is stripped, so "DEFAULT_GROUP@@order" is stored as
                    // "order".
                    redisService.add(instances.get(0).getServiceName().replace("DEFAULT_GROUP@@", ""));
                } else {
                    // A service with no instances loses its own Redis key and is soft-deleted in
                    // sys_oauth_resource.
                    redisClient.delete(ser.toString());
                    baseDao.execNoResultSql("update  sys_oauth_resource set deleted =1 where resourceKey=?", new Object[]{ser.toString()});
                }
            }
            // Overwrites the list with only the services that still had instances.
            redisClient.set("serviceName", redisService.toJSONString());
            if (baseDao.getCountBySql("select count(1) from sys_oauth_resource where resourceKey=?", new Object[]{applicationName}) == 0) {
                String pk = UUID.randomUUID().toString().replace("-", "");
                // New rows take the application description as name and start with deleted 0.
                baseDao.execNoResultSql("INSERT INTO sys_oauth_resource (id,name,resourceKey,deleted) VALUES (?,?,?,?)", new Object[]{pk, description, applicationName, 0});
            } else {
                List results = baseDao.findBySql2Map(true, "select id  id,name name from sys_oauth_resource where resourceKey=?", new Object[]{applicationName});
                // Writes back the first matching row's existing name, so only the deleted flag
                // changes to 0, and the description is not applied.
                baseDao.execNoResultSql("UPDATE sys_oauth_resource SET name = ?,deleted =0 WHERE id = ?", new Object[]{((Map) results.get(0)).get("name"), ((Map) results.get(0)).get("id")});
            }
            if (registration != null && port != null) {
                Integer serverPort = port;
                try {
                    // If the MBean lookup throws, the stack trace is printed and server.port is
                    // kept.
                    serverPort = new Integer(getHttpPort());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                registration.setPort(serverPort);
                // The port is set before start so that registration publishes it.
                registration.start();
            }
            // Closes the naming service made at the top; an exception earlier in run skips this.
            namingService.shutDown();
        }
    }

    /**
     * 初始化基础数据
     */
    @Bean
    public DataSourceInitializer dataSourceInitializer(final DataSource dataSource) {
        // Checked once when the bean is created; a non-empty sys_staff returns null and no script
        // runs.
        if(baseDao.getCountBySql("select count(*) from sys_staff", new Object[]{}) == 0) {
            final ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
            populator.addScript(new ClassPathResource("/data.sql"));
            final DataSourceInitializer initializer = new DataSourceInitializer();
            initializer.setDataSource(dataSource);
            initializer.setDatabasePopulator(populator);
            return initializer;
        }
        return null;
    }

    public String getHttpPort() throws Exception {
        MBeanServer beanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName connectorPattern = new ObjectName("*:type=Connector,*");
        // Matches connector MBeans whose protocol attribute is HTTP/1.1 and takes the first one,
        // so an empty set throws from next().
        Set<ObjectName> objectNames = beanServer.queryNames(connectorPattern, Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));
        return objectNames.iterator().next().getKeyProperty("port");
    }
}
