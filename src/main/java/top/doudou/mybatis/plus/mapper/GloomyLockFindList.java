/*
 * Injects a select statement, registered as gloomyLockFindList, that returns table rows matching
 * the entity wrapper's conditions and ends with a for UPDATE lock clause.
 */
package top.doudou.mybatis.plus.mapper;

import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.metadata.TableInfo;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;

/**
 * 查询列表（加 for UPDATE 锁）
 */
public class GloomyLockFindList extends AbstractMethod {
    @Override
    public MappedStatement injectMappedStatement(Class<?> mapperClass, Class<?> modelClass, TableInfo tableInfo) {
        String sql = "<script> SELECT %s FROM %s %s %s\n</script>";
        String column = sqlSelectColumns(tableInfo, true);
        // The four placeholders take the column list, the table name, the wrapper's WHERE fragment
        // and the lock clause. The script wrapper lets MyBatis evaluate the dynamic tags inside
        // that fragment.
        String sqlResult = String.format(sql, column, tableInfo.getTableName(),
                sqlWhereEntityWrapper(true, tableInfo), "  for UPDATE");
        SqlSource sqlSource = languageDriver.createSqlSource(configuration, sqlResult, modelClass);
        return addSelectMappedStatementForTable(mapperClass, "gloomyLockFindList", sqlSource, tableInfo);
    }
}
