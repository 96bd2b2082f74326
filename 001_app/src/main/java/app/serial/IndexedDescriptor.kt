/*
 * Describes a structure-class type by serial name and a fixed element count, building one ELEMENT
 * descriptor per index on first use. Equality ignores the elements and compares only kind, serial
 * name and type parameters, while hashCode mixes in the element names.
 */
package app.serial

internal class IndexedDescriptor(
    name: String,
    elementCount: Int
) : DescriptorBase(name, null, elementCount) {
    private val kind: SerialKind = SerialKind.STRUCTURE_CLASS

    /**
     * Lazy, so the array is built on the first getElement call; each element is named name + "." +
     * elementName(index).
     */
    private val elements = lazy { createElements(elementCount, name, this) }

    override fun getKind(): SerialKind = kind

    private val elementDescriptors: Array<ValueType>
        get() {
            return elements.value
        }

    override fun getElement(index: Int): ValueType {
        return elementDescriptors[index]
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        if (other !is ValueType) return false

        if (other.kind != SerialKind.STRUCTURE_CLASS) return false
        if (serialName != other.serialName) return false
        if (TypeParams.of(this) != TypeParams.of(other)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = serialName.hashCode()
        // The fold starts at 1, so for names [a] the term is 31 + a.hashCode(); a null name counts
        // as 0.
        result = 31 * result + ElementNames.of(this).fold(1) { total, name ->
            total * 31 + (name?.hashCode() ?: 0)
        }
        return result
    }

    override fun toString(): String {
        // For example, serial name Point with element names x and y gives "Point(x, y)".
        return ElementNames.of(this).joinToString(", ", "$serialName(", ")")
    }

    companion object {
        private fun createElements(count: Int, name: String, thisObj: IndexedDescriptor): Array<ValueType> {
            return Array(count) {
                DescriptorBuilder.build(
                    (name + "." + thisObj.elementName(it)), StructureKind.ELEMENT
                )
            }
        }
    }
}
