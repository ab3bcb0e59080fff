package kd.bos.olapServer2.metadata.builds

/**
 * A builder with a name, which MetadataBuilderCollection finds it by.
 */
interface INamedBuilder {
    var name: String
}
