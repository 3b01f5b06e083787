/*
 * Static holder for one MongoTemplate; getMongoTemplate returns null until setMongoTemplate has
 * been called.
 */
package ths.jdp.core.cache;

import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * @description: 持有当前的MongoTemplate
 **/
public class ThsMongoManager {
    private static MongoTemplate mongoTemplate;

    public static MongoTemplate getMongoTemplate() {
        return mongoTemplate;
    }

    public static void setMongoTemplate(MongoTemplate template) {
        mongoTemplate = template;
    }
}
