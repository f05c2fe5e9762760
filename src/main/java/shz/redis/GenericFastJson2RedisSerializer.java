/*
 * Redis serializer for arbitrary values that hands both directions to JsonHelp: serialize turns an
 * object into JSON bytes and deserialize parses those bytes back into an object with no target
 * type given.
 */
package shz.redis;

import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

import shz.spring.JsonHelp;

public final class GenericFastJson2RedisSerializer implements RedisSerializer<Object> {

    @Override
    public byte[] serialize(Object obj) throws SerializationException {
        return JsonHelp.toJSONBytes(obj);
    }

    @Override
    public Object deserialize(byte[] bytes) throws SerializationException {
        return JsonHelp.parseObject(bytes);
    }
}
