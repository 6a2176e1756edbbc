/*
 * Holds one parent-child link between items: both ids, their type codes and the child's position.
 */
package tv.vhx.api.models.item

data class ItemRelationship(
    var parentId: Long,
    var childId: Long,
    @field:ParentType @param:ParentType var parentType: Int,
    @field:ChildType @param:ChildType var childType: Int,
    var childPosition: Int
)
