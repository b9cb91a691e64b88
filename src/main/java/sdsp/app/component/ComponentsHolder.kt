/*
 * Registry of components keyed by componentName; storing another component under the same name
 * replaces the first, and get throws InvalidOptionException for a name never stored.
 */
package sdsp.app.component

import sdsp.app.logging.InvalidOptionException

object ComponentsHolder {

    fun storeComponent(component: BasicComponent) {
        componentsMap[component.componentName] = component
    }

    fun get(componentName: String): BasicComponent = if(componentsMap.containsKey(componentName)) {
            componentsMap[componentName]!!
        } else {
           throw InvalidOptionException("$componentName wasn't defined yet")
        }


    private val componentsMap = mutableMapOf<String, BasicComponent>()
}
