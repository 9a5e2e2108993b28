// Stand-in for the maker's BaseDao: what RegistrySyncRunner calls, over JdbcTemplate.
package com.mbap.mybatis.ty.service;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class BaseDao {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public int getCountBySql(String sql, Object[] args) {
        return jdbcTemplate.queryForObject(sql, Integer.class, args);
    }

    public void execNoResultSql(String sql, Object[] args) {
        jdbcTemplate.update(sql, args);
    }

    public List<Map<String, Object>> findBySql2Map(boolean flag, String sql, Object[] args) {
        return jdbcTemplate.queryForList(sql, args);
    }
}
